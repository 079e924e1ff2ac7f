/*
 * Turns the RTP timestamp of each packet of one track into a wall-clock time. timeOf and
 * senderReport read and write the same anchor and unwrap state, so both are synchronized. A sender
 * report replaces any anchor taken from packet arrival, and later packets are timed from the
 * report.
 */
package com.meldavik.camera.driver.rtsp;

import com.google.common.base.Preconditions;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.reception.RtpClock;
import com.meldavik.stargate.media.rtp.RtcpSenderReport;
import com.meldavik.stargate.media.rtp.RtpPacket;

import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The clock of one live RTP track. RTP timestamps are unwrapped past 32 bits and counted at the
 * track's clock rate from an anchor: the arrival time of the first packet, until the sender's
 * first RTCP sender report, whose wall-clock time and RTP timestamp anchor it from then on.
 */
public class LiveRtpClock implements RtpClock {

    private final int clockRate;
    /**
     * Null until the first timestamp, from a packet or a sender report, is unwrapped; it holds the
     * full unwrapped value, not the raw 32 bits.
     */
    private Long lastTimestamp;
    private long anchorTimestamp;
    private DateTime anchorTime;

    public LiveRtpClock(int clockRate) {
        Preconditions.checkArgument(clockRate > 0, "Clock rate must be positive");
        this.clockRate = clockRate;
    }

    @Override
    public synchronized Optional<DateTime> timeOf(WrappedBuffer rtpBuffer) {
        long timestamp;
        try {
            // A buffer that does not decode as an RTP packet yields no time, which leaves its
            // existing time reference in place.
            timestamp = unwrap(RtpPacket.decode(rtpBuffer.getBufferForRead()).timestamp());
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        if (anchorTime == null) {
            // If the buffer carries no time reference, the current UTC time is used instead.
            anchorTime = rtpBuffer.getTimeReferenceOpt().orElseGet(() -> DateTime.now(DateTimeZone.UTC));
            anchorTimestamp = timestamp;
        }
        // The offset from the anchor in milliseconds. At 90000 Hz, a timestamp 45000 past the
        // anchor gives 45000*1000/90000 = 500 ms later. Multiplying before dividing keeps
        // sub-second precision, and timestamps before the anchor give a negative offset.
        return Optional.of(anchorTime.plus((timestamp - anchorTimestamp) * 1000 / clockRate));
    }

    /**
     * Anchors the clock to the wall-clock time the sender gives for an RTP timestamp.
     */
    public synchronized void senderReport(RtcpSenderReport report) {
        // Unwrapped against the same lastTimestamp as packets, so report timestamps and packet
        // timestamps share one numbering.
        anchorTimestamp = unwrap(report.rtpTimestamp());
        anchorTime = report.ntpTime();
    }

    /**
     * The timestamp nearest the last one seen among those with the same low 32 bits.
     */
    private long unwrap(long timestamp) {
        if (lastTimestamp == null) {
            lastTimestamp = timestamp;
            return timestamp;
        }
        // Casting the 32-bit difference to int picks the nearest wrap. With last 0xFFFFFFF0 and
        // new 0x10, the difference 16 - 4294967280 becomes 32 as an int, giving 0x100000010. Going
        // the other way, a new 0xFFFFFFF0 after 0x10 gives -32 and a result of -16.
        long unwrapped = lastTimestamp + (int) (timestamp - (lastTimestamp & 0xFFFFFFFFL));
        lastTimestamp = unwrapped;
        return unwrapped;
    }
}
