/*
 * Keeps one piece of state across frames, the last header seen, so writeBuffer is synchronized.
 * Each frame is sorted by its first VOP start code and either refreshes the header, gets it
 * prepended, or passes as is.
 */
package com.meldavik.camera.driver.meldavik.atlas;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * Makes every MPEG-4 (part 2) key frame decodable on its own. The camera sends the configuration
 * header (visual object sequence, visual object and video object layer, everything before the
 * first VOP start code 00 00 01 B6) only now and then; this keeps the last one seen and puts it in
 * front of each I-VOP frame that comes without one. Frames before the first header pass as they
 * are.
 */
public class Mpeg4HeaderFixer extends AbstractTransform {
    private static final int VOP_START = 0xB6;
    private static final int VOL_START_MIN = 0x20;
    private static final int VOL_START_MAX = 0x2F;

    private ByteBuf header;

    @Override
    public synchronized boolean writeBuffer(WrappedBuffer buffer) {
        ByteBuf frame = buffer.getBufferForRead();
        int vop = findStartCode(frame, VOP_START, VOP_START);
        if (vop < 0) {
            return pushBuffer(buffer);
        }
        if (findStartCode(frame.slice(frame.readerIndex(), vop - frame.readerIndex()), VOL_START_MIN, VOL_START_MAX) >= 0) {
            // Copies the header bytes, since the frame's buffer goes downstream and may be
            // released there; the frame itself passes unchanged.
            header = Unpooled.copiedBuffer(frame.slice(frame.readerIndex(), vop - frame.readerIndex()));
            return pushBuffer(buffer);
        }
        // The top two bits after the start code are vop_coding_type, 0 for an I-VOP: a byte 0x10
        // gives 0 and counts as intra, 0x50 gives 1 and does not; a frame too short to hold that
        // byte is not intra.
        boolean intra = vop + 4 < frame.writerIndex() && (frame.getUnsignedByte(vop + 4) >> 6) == 0;
        if (header == null || !intra) {
            return pushBuffer(buffer);
        }
        // retainedDuplicate adds a reference, so releasing the composite leaves the stored header
        // alive for later frames; the time reference and channel are copied by hand onto the new
        // buffer.
        WrappedBuffer fixed = new WrappedBuffer(Unpooled.wrappedBuffer(header.retainedDuplicate(), frame));
        buffer.getTimeReferenceOpt().ifPresent(fixed::setTimeReference);
        fixed.setChannel(buffer.getChannel());
        return pushBuffer(fixed);
    }

    /**
     * @return the index of the first start code 00 00 01 XX with XX in [min, max], -1 if none
     */
    private static int findStartCode(ByteBuf data, int min, int max) {
        // Stops while four bytes remain, so XX is always in bounds; on a slice, the returned index
        // is relative to the slice.
        for (int i = data.readerIndex(); i + 3 < data.writerIndex(); i++) {
            if (data.getByte(i) == 0 && data.getByte(i + 1) == 0 && data.getByte(i + 2) == 1) {
                int code = data.getUnsignedByte(i + 3);
                if (code >= min && code <= max) {
                    return i;
                }
            }
        }
        return -1;
    }
}
