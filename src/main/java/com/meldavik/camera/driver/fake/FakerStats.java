/*
 * Counts frames as buffers pass and forwards each buffer unchanged. At every key frame it stores
 * the size and rate of the GOP just ended in volatile fields that the two getters return. The
 * counters are written only by writeBuffer.
 */
package com.meldavik.camera.driver.fake;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import io.netty.buffer.ByteBuf;

/**
 * Pass-through transform in the video chain that counts frames and key frames. It serves the shell
 * commands faker:gopsize and faker:framerate, which report the last complete GOP: its length in
 * frames, and its frame rate from the media times of its two key frames. Both are 0 until two key
 * frames have passed.
 */
public class FakerStats extends AbstractTransform {

    /**
     * Only tells whether a key frame has been seen yet, so that the first key frame opens a GOP
     * without reporting one.
     */
    private long keyFrames;
    private long framesInGop;
    private long gopStartMicros;
    /**
     * Volatile so a read from any thread sees the last value written; the two values are written
     * one after the other, not together.
     */
    private volatile long gopSize;
    private volatile double framerate;

    @Override
    public boolean writeBuffer(WrappedBuffer buffer) {
        if (isKeyFrame(buffer.getBufferForRead())) {
            long now = buffer.getMediaTimeMicros();
            // A media time that does not advance keeps the previous figures instead of dividing by
            // zero or by a negative span.
            if (keyFrames > 0 && now > gopStartMicros) {
                gopSize = framesInGop;
                // With 25 frames between key frames at 0 µs and 1,000,000 µs, gopSize is 25 and
                // framerate is 25 × 1,000,000 / 1,000,000 = 25.0.
                framerate = framesInGop * 1_000_000.0 / (now - gopStartMicros);
            }
            keyFrames++;
            gopStartMicros = now;
            framesInGop = 0;
        }
        // Counted after the reset, so a key frame is frame 1 of its new GOP.
        framesInGop++;
        return pushBuffer(buffer);
    }

    public long gopsize() {
        return gopSize;
    }

    public double framerate() {
        return framerate;
    }

    /**
     * A frame is a key frame when one of its start codes opens an H.264 IDR slice (NAL type 5) or
     * an MPEG-4 VOP (000001B6) coded as I.
     */
    private static boolean isKeyFrame(ByteBuf data) {
        // The bound i + 4 < writerIndex keeps the fifth byte, which the MPEG-4 test reads, inside
        // the written data.
        for (int i = data.readerIndex(); i + 4 < data.writerIndex(); i++) {
            if (data.getByte(i) == 0 && data.getByte(i + 1) == 0 && data.getByte(i + 2) == 1) {
                // Masked to 0–255 because getByte returns a signed byte, and without the mask the
                // comparison with 0xb6 could never hold.
                int code = data.getByte(i + 3) & 0xff;
                if ((code & 0x9f) == 5 || (code == 0xb6 && (data.getByte(i + 4) & 0xc0) == 0)) {
                    return true;
                }
            }
        }
        return false;
    }
}
