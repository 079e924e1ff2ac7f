/*
 * An immutable value describing one camera stream, obtainable only through its builder because the
 * constructor is private. The builder collects the settings, and build checks that the format and
 * the RTSP URI are set before copying every field into a new instance. equals and hashCode cover
 * all six fields, so collections of streams from two refreshes can be compared directly, and
 * toString prints the same six fields for logs.
 */
package com.meldavik.camera.driver.panasonic;

import com.google.common.base.MoreObjects;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoFormat;

import java.net.URI;
import java.util.Objects;

/**
 * One stream the camera serves, as getinfo describes it. Two streams with the same settings are
 * equal, so a refresh can tell whether the camera's streams changed.
 */
public class VideoStream {

    /**
     * These fields are assigned only in Builder.build and have no setters, so an instance does not
     * change after it is built.
     */
    private int id;
    private VideoFormat videoFormat;
    private int bitRate;
    private Resolution resolution;
    /**
     * Never null: the builder starts at UNKNOWN, and its setter rejects null.
     */
    private StreamDeliveryMode deliveryMode;
    private URI rtspUri;

    private VideoStream() {
    }

    /**
     * The camera's stream number, 1 or 2.
     */
    public int getId() {
        return id;
    }

    public VideoFormat getVideoFormat() {
        return videoFormat;
    }

    /**
     * In kbps.
     */
    public int getBitRate() {
        return bitRate;
    }

    /**
     * Null when the camera's width matches none of its supported resolutions.
     */
    public Resolution getResolution() {
        return resolution;
    }

    public URI getRtspUri() {
        return rtspUri;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VideoStream)) {
            return false;
        }
        VideoStream other = (VideoStream) o;
        // The resolution may be null, so it is compared with Objects.equals. Two streams that
        // differ only in bit rate, say 1024 against 2048 kbps, are unequal, which marks the
        // camera's streams as changed.
        return id == other.id && bitRate == other.bitRate && videoFormat == other.videoFormat
                && Objects.equals(resolution, other.resolution) && deliveryMode == other.deliveryMode
                && Objects.equals(rtspUri, other.rtspUri);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal streams land in the same
        // bucket of a hash set or map.
        return Objects.hash(id, videoFormat, bitRate, resolution, deliveryMode, rtspUri);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", id).add("format", videoFormat).add("bitRate", bitRate)
                .add("resolution", resolution).add("deliveryMode", deliveryMode).add("rtspUri", rtspUri).toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * build() copies the fields, so one builder can build several streams, each keeping what the
     * one before set and it did not.
     */
    public static class Builder {
        /**
         * id and bitRate stay 0 if never set; build does not check them.
         */
        private int id;
        private VideoFormat videoFormat;
        private int bitRate;
        private Resolution resolution;
        /**
         * Starts at UNKNOWN so that a stream built without a delivery mode still has a non-null
         * one.
         */
        private StreamDeliveryMode deliveryMode = StreamDeliveryMode.UNKNOWN;
        private URI rtspUri;

        public Builder withId(int id) {
            this.id = id;
            return this;
        }

        public Builder withFormat(VideoFormat format) {
            this.videoFormat = Objects.requireNonNull(format);
            return this;
        }

        public Builder withBitRate(int bitRate) {
            this.bitRate = bitRate;
            return this;
        }

        /**
         * Accepts null, unlike the other object setters, because a stream may have no matching
         * resolution.
         */
        public Builder withResolution(Resolution resolution) {
            this.resolution = resolution;
            return this;
        }

        public Builder withDeliveryMode(StreamDeliveryMode mode) {
            this.deliveryMode = Objects.requireNonNull(mode);
            return this;
        }

        public Builder withRtspUri(URI uri) {
            this.rtspUri = Objects.requireNonNull(uri);
            return this;
        }

        /**
         * Throws NullPointerException with a message when the format or the URI was never set;
         * every other field may stay at its default.
         */
        public VideoStream build() {
            VideoStream stream = new VideoStream();
            stream.id = this.id;
            stream.videoFormat = Objects.requireNonNull(this.videoFormat, "video format not set");
            stream.bitRate = this.bitRate;
            stream.resolution = this.resolution;
            stream.deliveryMode = this.deliveryMode;
            stream.rtspUri = Objects.requireNonNull(this.rtspUri, "Rtsp uri is not set");
            return stream;
        }
    }
}
