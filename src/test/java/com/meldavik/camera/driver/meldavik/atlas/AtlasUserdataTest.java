package com.meldavik.camera.driver.meldavik.atlas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

/**
 * The capture time the camera writes into Atlas media, and what the pipeline makes of it.
 */
class AtlasUserdataTest {
    // 2021-01-01T00:00:00.500Z: NTP seconds 0xE398E480, fraction one half.
    private static final String USERDATA = "UDT=E398E48080000000";
    private static final DateTime TIME = new DateTime(2021, 1, 1, 0, 0, 0, 500, DateTimeZone.UTC);

    private static List<WrappedBuffer> through(Transform transform, byte[]... frames) {
        List<WrappedBuffer> out = new ArrayList<>();
        transform.setLinkOut(new Sink() {
            @Override
            public boolean writeBuffer(WrappedBuffer buffer) {
                return out.add(buffer);
            }

            @Override
            public void stop() {
            }
        });
        for (byte[] frame : frames) {
            transform.writeBuffer(new WrappedBuffer(Unpooled.wrappedBuffer(frame)));
        }
        return out;
    }

    @Test
    void userdataTellsTheTimeAndIsCutOffAudio() {
        // An H.264 SEI (user data unregistered: a 16-byte UUID, then the userdata) before a slice.
        ByteBuf frame = Unpooled.buffer().writeBytes(new byte[] {0, 0, 0, 1, 6, 5, 36}).writeBytes(new byte[16]);
        frame.writeCharSequence(USERDATA + "\u0080", StandardCharsets.US_ASCII);
        frame.writeBytes(new byte[] {0, 0, 0, 1, 0x65, 1, 2, 3});
        assertEquals(Optional.of(TIME), MeldavikUserdataClock.decodeUserdata(frame));
        assertEquals(Optional.empty(), MeldavikUserdataClock.decodeUserdata(Unpooled.wrappedBuffer(new byte[] {0, 0, 0, 1, 0x65})));

        byte[] audio = ("\u0001\u0002" + USERDATA).getBytes(StandardCharsets.US_ASCII);
        WrappedBuffer cut = through(new UserdataTruncator(), audio, new byte[] {1, 2}).get(0);
        assertEquals("0102", ByteBufUtil.hexDump(cut.getBufferForRead()));
    }

    @Test
    void mpeg4KeyFramesGetTheLastConfigurationHeader() {
        byte[] config = {0, 0, 1, (byte) 0xB0, 1, 0, 0, 1, 0x20, 8, 9};
        byte[] keyFrameWithHeader = {0, 0, 1, (byte) 0xB0, 1, 0, 0, 1, 0x20, 8, 9, 0, 0, 1, (byte) 0xB6, 0x10, 7};
        byte[] keyFrame = {0, 0, 1, (byte) 0xB6, 0x10, 7};
        byte[] predicted = {0, 0, 1, (byte) 0xB6, 0x50, 7};
        List<WrappedBuffer> out = through(new Mpeg4HeaderFixer(), keyFrame, keyFrameWithHeader, predicted, keyFrame);
        assertEquals(ByteBufUtil.hexDump(keyFrame), ByteBufUtil.hexDump(out.get(0).getBufferForRead()));
        assertEquals(ByteBufUtil.hexDump(predicted), ByteBufUtil.hexDump(out.get(2).getBufferForRead()));
        assertEquals(ByteBufUtil.hexDump(config) + ByteBufUtil.hexDump(keyFrame), ByteBufUtil.hexDump(out.get(3).getBufferForRead()));
    }
}
