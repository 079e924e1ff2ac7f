/*
 * Wraps a buffer holding one H.264 NAL unit, reads the header from its first byte once at
 * construction, and classifies the unit by that header's type.
 */
package com.meldavik.camera.driver.util.test.h264;

import com.meldavik.stargate.media.h264.H264NalUnitType;
import com.meldavik.stargate.media.h264.NalUnitHeader;

import io.netty.buffer.ByteBuf;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * An H.264 NAL unit.
 */
public final class H264NalUnit {

    private ByteBuf data;
    private NalUnitHeader header;

    public H264NalUnit(ByteBuf buffer) {
        this.data = Objects.requireNonNull(buffer);
        // getByte(0) reads by absolute index, so the reader index stays put; the buffer needs at
        // least one byte.
        this.header = new NalUnitHeader(buffer.getByte(0));
    }

    public NalUnitHeader header() {
        return header;
    }

    /**
     * The bytes after the one-byte header. Reading them leaves this unit's buffer as it is.
     */
    public ByteBuffer getData() {
        // Length is writerIndex - 1: with writerIndex 10, indices 1 through 9 give 9 bytes.
        return data.slice(1, data.writerIndex() - 1).nioBuffer();
    }

    public boolean isKeyFrame() {
        return header().nalUnitType() == H264NalUnitType.CodedSliceIdr;
    }

    public boolean isFrameData() {
        H264NalUnitType type = header().nalUnitType();
        return type == H264NalUnitType.CodedSliceIdr ||
               type == H264NalUnitType.CodedSliceNonIdr;
    }

}
