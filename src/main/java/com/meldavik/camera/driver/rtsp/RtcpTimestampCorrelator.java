/*
 * Builds two kinds of pipeline transforms that stamp buffers with a wall-clock time before passing
 * them on. The track transform asks an RtpClock, such as LiveRtpClock, for each packet's time; the
 * frames transform asks a decoder supplied by the caller. Both push every buffer downstream, so
 * timing never drops data. The correlator holds no state of its own; each transform keeps only
 * what it captured.
 */
package com.meldavik.camera.driver.rtsp;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.reception.RtpClock;
import com.meldavik.stargate.media.util.RtspControlUri;

import io.netty.buffer.ByteBuf;

import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the wall-clock time of media buffers: of RTP packets from each track's clock, which RTCP
 * sender reports correlate with the sender's wall clock, or of frames from what a decoder reads in
 * them. A buffer whose time cannot be told keeps the one it has (its arrival time).
 */
public class RtcpTimestampCorrelator {

    private static final Logger LOG = LoggerFactory.getLogger(RtcpTimestampCorrelator.class);

    /**
     * @return a transform that times each RTP packet of the track by its clock
     */
    public Transform getTrackTransform(RtpClock clock, RtspControlUri control) {
        return new AbstractTransform() {
            @Override
            public boolean writeBuffer(WrappedBuffer buffer) {
                // An empty result, such as for a packet the clock cannot decode, leaves the
                // buffer's time reference as it was.
                Optional<DateTime> time = clock.timeOf(buffer);
                time.ifPresent(buffer::setTimeReference);
                LOG.trace("{}: packet at {}", control.getControlUri(), time);
                // Whatever pushBuffer returns is passed back, so the transform adds no decision of
                // its own about whether the write succeeded.
                return pushBuffer(buffer);
            }
        };
    }

    /**
     * @param timeDecoder reads the time from a frame's bytes, if the frame holds one
     * @return a transform that times each frame by the decoder
     */
    public Transform getFramesTransform(Function<ByteBuf, Optional<DateTime>> timeDecoder) {
        return new AbstractTransform() {
            @Override
            public boolean writeBuffer(WrappedBuffer buffer) {
                // The decoder runs on every buffer, so it has to return empty rather than throw
                // for frames without a time; an exception here escapes writeBuffer, and the buffer
                // is not pushed.
                timeDecoder.apply(buffer.getBufferForRead()).ifPresent(buffer::setTimeReference);
                return pushBuffer(buffer);
            }
        };
    }
}
