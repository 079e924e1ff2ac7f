/*
 * Trims audio frames in place, reusing MeldavikUserdataClock's trailer test so only a well-formed
 * trailing block is cut.
 */
package com.meldavik.camera.driver.meldavik.atlas;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import io.netty.buffer.ByteBuf;

/**
 * Cuts the userdata block (see {@link MeldavikUserdataClock}) off the end of each depacketized
 * audio frame, so only the samples go on.
 */
public class UserdataTruncator extends AbstractTransform {

    @Override
    public boolean writeBuffer(WrappedBuffer buffer) {
        ByteBuf data = buffer.getBufferForWrite();
        if (MeldavikUserdataClock.trailerTime(data).isPresent()) {
            // Moving writerIndex back drops the block without copying: a 340-byte frame ending in
            // one keeps 320.
            data.writerIndex(data.writerIndex() - MeldavikUserdataClock.LENGTH);
        }
        return pushBuffer(buffer);
    }
}
