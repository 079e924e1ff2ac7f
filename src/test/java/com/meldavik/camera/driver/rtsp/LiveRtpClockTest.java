/*
 * Checks that LiveRtpClock turns RTP timestamps into wall-clock times. The first packet is pinned
 * to its own arrival time, and later packets move on by their timestamp difference divided by the
 * clock rate. An RTCP sender report moves the anchor to the sender's clock. The helpers build the
 * RTP packets and the sender report byte by byte.
 */
package com.meldavik.camera.driver.rtsp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.RtcpSenderReport;

import io.netty.buffer.Unpooled;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

class LiveRtpClockTest {

    private static final DateTime ARRIVAL = new DateTime(2024, 1, 1, 12, 0, DateTimeZone.UTC);

    @Test
    void countsFromTheFirstArrivalAcrossTheTimestampWrap() {
        LiveRtpClock clock = new LiveRtpClock(90000);
        // The first timestamp sits 8999 ticks below the 32-bit maximum, so reaching timestamp 0
        // takes 8999 + 1 = 9000 ticks. At 90000 Hz that is 100 ms.
        assertEquals(ARRIVAL, clock.timeOf(packet(0xFFFF_FFFFL - 8999, ARRIVAL)).get());
        // 9000 ticks later the 32-bit timestamp has wrapped to 0: 100 ms on, whatever it arrived at
        assertEquals(ARRIVAL.plusMillis(100), clock.timeOf(packet(0, ARRIVAL.plusSeconds(5))).get());
    }

    @Test
    void senderReportAnchorsTheClockToTheSendersWallClock() {
        LiveRtpClock clock = new LiveRtpClock(8000);
        clock.timeOf(packet(1000, ARRIVAL));
        DateTime senderTime = ARRIVAL.minusHours(1);
        clock.senderReport(senderReport(senderTime, 9000));
        // The report pairs RTP timestamp 9000 with senderTime. Packet 13000 is 4000 ticks later,
        // which at 8000 Hz is 500 ms after senderTime, and its arrival time plays no part.
        assertEquals(senderTime.plusMillis(500), clock.timeOf(packet(13000, ARRIVAL)).get());
    }

    private static WrappedBuffer packet(long timestamp, DateTime arrival) {
        // A bare 12-byte RTP header with version 2 (0x80), payload type 96, sequence 1, the
        // timestamp truncated to 32 bits and SSRC 0x1234.
        WrappedBuffer buffer = new WrappedBuffer(Unpooled.buffer(12)
                .writeByte(0x80).writeByte(96).writeShort(1).writeInt((int) timestamp).writeInt(0x1234));
        buffer.setTimeReference(arrival);
        return buffer;
    }

    private static RtcpSenderReport senderReport(DateTime time, long rtpTimestamp) {
        // NTP seconds count from 1900, so the 1900-to-1970 offset is added to the Unix seconds.
        long ntpSeconds = time.getMillis() / 1000 + 2_208_988_800L;
        // The leftover milliseconds become a 32-bit binary fraction of a second, so 500 ms gives
        // 2^31.
        long fraction = ((time.getMillis() % 1000) << 32) / 1000;
        // Builds an RTCP sender report: packet type 200, a length of 6 words (28 bytes, counting
        // the header word), SSRC, NTP seconds and fraction, the RTP timestamp, and zero packet and
        // octet counts.
        return RtcpSenderReport.decodeAll(Unpooled.buffer(28)
                .writeByte(0x80).writeByte(200).writeShort(6).writeInt(0x1234)
                .writeInt((int) ntpSeconds).writeInt((int) fraction).writeInt((int) rtpTimestamp)
                .writeInt(0).writeInt(0)).get(0);
    }
}
