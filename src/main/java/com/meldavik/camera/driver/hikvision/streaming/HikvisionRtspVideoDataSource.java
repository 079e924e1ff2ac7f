/*
 * Provides an RTSP video source whose synchronization requests become key-frame requests to the
 * camera for one input and streaming channel pair. Its builder extends the shared RTSP builder
 * with the two channel ids and the camera client, which are copied into the source at build time.
 */
package com.meldavik.camera.driver.hikvision.streaming;

import com.meldavik.camera.driver.hikvision.HikvisionClient;
import com.meldavik.camera.driver.rtsp.RtspVideoDataSource;

import java.util.Objects;

public class HikvisionRtspVideoDataSource extends RtspVideoDataSource {

    private int inputChannelId;
    private int streamingChannelId;
    private HikvisionClient client;

    private HikvisionRtspVideoDataSource(Builder builder) {
        // The base builder settings go to the RTSP parent first. Only the Hikvision-specific
        // fields are copied here.
        super(builder);
        this.inputChannelId = builder.inputChannelId;
        this.streamingChannelId = builder.streamingChannelId;
        this.client = builder.client;
    }

    @Override
    public void requestSynchronizationPoint() {
        // withDeviceClient must have been called before build, because build does not check the
        // client and it would be null here.
        client.requestKeyFrame(inputChannelId, streamingChannelId);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends BaseBuilder<Builder> {
        private int inputChannelId;
        private int streamingChannelId;
        private HikvisionClient client;

        /**
         * Both channel ids stay 0 if their setters are never called, and build accepts that.
         */
        public Builder withInputChannelId(int channelId) {
            this.inputChannelId = channelId;
            return this;
        }

        public Builder withStreamingChannelId(int channelId) {
            this.streamingChannelId = channelId;
            return this;
        }

        public Builder withDeviceClient(HikvisionClient client) {
            // A null client fails here with NullPointerException instead of on the first key-frame
            // request.
            this.client = Objects.requireNonNull(client);
            return this;
        }

        public HikvisionRtspVideoDataSource build() {
            return new HikvisionRtspVideoDataSource(this);
        }
    }
}
