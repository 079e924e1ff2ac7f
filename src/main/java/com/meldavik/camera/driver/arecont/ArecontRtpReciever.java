/*
 * Filters incoming RTP packets and passes only H.264 SEI NAL units, tagged with this receiver's
 * source id, to the shared ArecontEventReceiver; any other packet is dropped.
 */
package com.meldavik.camera.driver.arecont;

import com.meldavik.camera.driver.rtsp.RtpPacketReceiver;
import com.meldavik.camera.driver.rtsp.TrackInformation;
import com.meldavik.stargate.media.h264.H264NalUnitType;
import com.meldavik.stargate.media.h264.NalUnitHeader;
import com.meldavik.stargate.media.rtp.RtpPacket;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

public class ArecontRtpReciever extends RtpPacketReceiver {
    private String                   sourceId;
    private ArecontEventReceiver eventReceiver;

    public ArecontRtpReciever(ArecontEventReceiver receiver, String sourceId) {
        this.eventReceiver = Objects.requireNonNull(receiver);
        this.sourceId = Objects.requireNonNull(sourceId);
    }

    @Override
    protected void newPacket(RtpPacket packet, TrackInformation trackInfo) {
        ByteBuf buf = packet.data();
        // Reading the header byte advances the reader index, so the forwarded buffer begins at the
        // SEI payload whose first bytes the event receiver checks.
        NalUnitHeader hdr = new NalUnitHeader(buf.readByte());

        if (hdr.nalUnitType() == H264NalUnitType.SupplementalEnhancementInfo) {
            eventReceiver.newEventCandidate(buf, sourceId);
        }
    }

}
