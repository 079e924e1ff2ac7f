/*
 * RTSP video source for one Panasonic stream that keeps the camera's delivery mode in step with
 * the transport preference and can ask the camera for an I-frame. The Builder takes a client and a
 * VideoStream and derives the encoder configuration and both RTSP endpoints from the stream. The
 * constructor pushes the delivery mode to the camera right away, and later preference changes push
 * it again before the base class is updated.
 */
package com.meldavik.camera.driver.panasonic;

import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.rtsp.RtspVideoDataSource;

import java.util.Objects;

public class PanasonicRtspVideoDataSource extends RtspVideoDataSource {
    private int streamId;
    private VideoStream stream;
    private PanasonicClient client;
    /**
     * Starts true; once requestIFrameInsert returns false, this source sends no further I-frame
     * requests.
     */
    private boolean supportsIFramInsertion;

    protected PanasonicRtspVideoDataSource(Builder builder) {
        super(builder);

        this.client = builder.client;
        this.supportsIFramInsertion = true;
        this.stream = builder.stream;
        this.streamId = builder.stream.getId();
        // Contacts the camera during construction, through the client, to apply the builder's
        // preference.
        setDeliveryMode(builder.transportPreference);
    }

    @Override
    public synchronized void setTransportPreference(TransportPreference transportPreference) {
        setDeliveryMode(transportPreference);
        super.setTransportPreference(transportPreference);
    }

    @Override
    public void requestSynchronizationPoint() {
        if (supportsIFramInsertion) {
            supportsIFramInsertion = client.requestIFrameInsert(stream.getVideoFormat(), streamId);
        }
    }

    public VideoStream getVideoStream() {
        return stream;
    }

    private void setDeliveryMode(TransportPreference preference) {
        // UNICAST and DEFAULT map to UNICAST_AUTO; every other preference maps to MULTICAST.
        StreamDeliveryMode mode = isUnicast(preference) ? StreamDeliveryMode.UNICAST_AUTO : StreamDeliveryMode.MULTICAST;
        client.setStreamDeliveryMode(mode, stream.getVideoFormat(), streamId);
    }

    private boolean isUnicast(TransportPreference preference) {
        return preference == TransportPreference.UNICAST || preference == TransportPreference.DEFAULT;
    }

    public static Builder panasonicBuilder() {
        return new Builder();
    }

    public static class Builder extends RtspVideoDataSource.BaseBuilder<Builder> {
        private VideoStream stream;
        private PanasonicClient client;
        private TransportPreference transportPreference;

        public Builder() {
            clear();
        }

        @Override
        public Builder clear() {
            super.clear();
            stream = null;
            // Unicast is used when withTranportPreference is never called.
            transportPreference = TransportPreference.UNICAST;
            return this;
        }

        public Builder withClient(PanasonicClient client) {
            this.client = Objects.requireNonNull(client);
            return this;
        }

        public Builder withVideoStream(VideoStream stream) {
            this.stream = Objects.requireNonNull(stream);
            withEncoderConfiguration(VideoEncoderConfiguration.builder()
                    .withFormat(stream.getVideoFormat())
                    .withResolution(stream.getResolution())
                    .withFramesPerSecond(0.0f)
                    .withKiloBitsPerSecond(stream.getBitRate())
                    .build());
            // Both endpoints use the same URI, because unicast versus multicast is chosen on the
            // camera by setDeliveryMode.
            withUnicastRtspEndpoint(stream.getRtspUri());
            withMulticastRtspEndpoint(stream.getRtspUri());
            return this;
        }

        @Override
        public Builder withTranportPreference(TransportPreference preference) {
            super.withTranportPreference(preference);
            this.transportPreference = Objects.requireNonNull(preference);
            return this;
        }

        public PanasonicRtspVideoDataSource build() {
            // build throws IllegalStateException when either the client or the stream is missing.
            Preconditions.checkState(client != null, "Client not set");
            Preconditions.checkState(stream != null, "VideoStream not set");
            return new PanasonicRtspVideoDataSource(this);
        }
    }
}
