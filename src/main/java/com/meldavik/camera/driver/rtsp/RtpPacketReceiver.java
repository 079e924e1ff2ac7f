/*
 * Specializes MediaReceiver so that each track's pipeline is its source feeding a PacketSink. The
 * sink decodes every buffer as an RTP packet and calls the subclass's newPacket with the track the
 * packet belongs to. Subclasses implement only newPacket and never handle pipelines or buffers.
 */
package com.meldavik.camera.driver.rtsp;

import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.RtpPacket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A media receiver that is handed each RTP packet of a track, decoded, as it arrives.
 */
public abstract class RtpPacketReceiver extends MediaReceiver {

    private static final Logger LOG = LoggerFactory.getLogger(RtpPacketReceiver.class);

    /**
     * @param packet the packet; its data is the payload
     */
    protected abstract void newPacket(RtpPacket packet, TrackInformation trackInfo);

    @Override
    protected Pipeline createPipeline(Source source, TrackInformation trackInfo) {
        // No transforms sit in between, so packets reach newPacket exactly as the source delivers
        // them.
        return Pipeline.builder().source(source).sink(new PacketSink(trackInfo)).build();
    }

    /**
     * Not static, because it calls the enclosing receiver's newPacket.
     */
    private class PacketSink implements Sink {
        /**
         * Fixed for each sink, so each track's pipeline reports its own track to newPacket.
         */
        private final TrackInformation trackInfo;

        PacketSink(TrackInformation trackInfo) {
            this.trackInfo = trackInfo;
        }

        @Override
        public boolean writeBuffer(WrappedBuffer buffer) {
            // A failing packet is logged and skipped, so the stream goes on.
            try {
                newPacket(RtpPacket.decode(buffer.getBufferForRead()), trackInfo);
            } catch (RuntimeException e) {
                LOG.warn("Packet of {} not handled", trackInfo, e);
            }
            // Returns true even after a failure, so the sink never signals a refusal because of
            // one bad packet.
            return true;
        }

        @Override
        public void stop() {
            // nothing held
        }
    }
}
