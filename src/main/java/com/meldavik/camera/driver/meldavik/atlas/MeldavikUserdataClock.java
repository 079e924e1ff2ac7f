/*
 * Offers two entry points: timeOf reads the block at the end of an audio RTP payload through
 * trailerTime, and decodeUserdata finds the first tag anywhere in a video frame. Both end in
 * timeAt, and every failure yields an empty Optional instead of an exception.
 */
package com.meldavik.camera.driver.meldavik.atlas;

import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.reception.RtpClock;
import com.meldavik.stargate.media.rtp.RtpPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Tells the wall-clock time of Atlas media from the userdata the camera adds to it. A userdata
 * block is 20 ASCII bytes: the tag "UDT=" and the camera's clock at capture as a 64-bit NTP
 * timestamp in 16 hex digits (seconds since 1900 in the high 32 bits, the fraction of a second in
 * the low 32). Audio carries it at the end of each RTP payload; video carries it inside the frame,
 * in an SEI NAL unit (user data unregistered) of H.264 or a user_data block (start code 00 00 01
 * B2) of MPEG-4. Being plain text, it never holds a start code.
 */
public class MeldavikUserdataClock implements RtpClock {

    /**
     * Four tag bytes plus sixteen hex digits.
     */
    static final int LENGTH = 20;

    /**
     * Static and shared by every caller, so it is made unreleasable and searched only through a
     * duplicate with its own indices.
     */
    private static final ByteBuf TAG = Unpooled.unreleasableBuffer(
            Unpooled.wrappedBuffer("UDT=".getBytes(StandardCharsets.US_ASCII)));
    private static final long NTP_TO_UNIX_SECONDS = 2_208_988_800L;

    /**
     * @return the time of the userdata at the end of the packet's payload, empty if it has none
     */
    @Override
    public Optional<DateTime> timeOf(WrappedBuffer rtpBuffer) {
        ByteBuf payload;
        try {
            // A packet that RtpPacket.decode rejects with IllegalArgumentException counts as
            // having no time.
            payload = RtpPacket.decode(rtpBuffer.getBufferForRead()).data();
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        return trailerTime(payload);
    }

    /**
     * @return the time of the first userdata block in the frame, empty if it has none
     */
    public static Optional<DateTime> decodeUserdata(ByteBuf frame) {
        int at = ByteBufUtil.indexOf(TAG.duplicate(), frame);
        return at < 0 ? Optional.empty() : timeAt(frame, at);
    }

    /**
     * @return the time of the userdata block the data ends with, empty if it does not end with one
     */
    static Optional<DateTime> trailerTime(ByteBuf data) {
        // The block must fill the last 20 written bytes; with fewer than 20 readable bytes, at
        // falls before readerIndex and the result is empty.
        int at = data.writerIndex() - LENGTH;
        if (at < data.readerIndex() || !ByteBufUtil.equals(data, at, TAG, 0, TAG.readableBytes())) {
            return Optional.empty();
        }
        return timeAt(data, at);
    }

    private static Optional<DateTime> timeAt(ByteBuf data, int at) {
        int digits = at + TAG.readableBytes();
        // Guards decodeUserdata, where the tag may sit too near the end to hold 16 digits.
        if (digits + 16 > data.writerIndex()) {
            return Optional.empty();
        }
        long ntp;
        try {
            // An unsigned parse, since NTP seconds of 2^31 or more set the top bit, which a signed
            // parse would refuse.
            ntp = Long.parseUnsignedLong(data.toString(digits, 16, StandardCharsets.US_ASCII), 16);
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
        long seconds = ntp >>> 32;
        long fraction = ntp & 0xFFFFFFFFL;
        // Worked: digits 83AA7E8080000000 give seconds 0x83AA7E80 = 2208988800, the Unix epoch,
        // and fraction 0x80000000, which times 1000 shifted right 32 gives 500, so epoch plus 500
        // ms; fraction * 1000 stays below 2^42 and cannot overflow.
        return Optional.of(new DateTime((seconds - NTP_TO_UNIX_SECONDS) * 1000 + (fraction * 1000 >>> 32), DateTimeZone.UTC));
    }
}
