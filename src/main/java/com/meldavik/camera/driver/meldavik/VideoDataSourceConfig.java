/*
 * Immutable value describing one video stream source: an id, a profile, optional unicast and
 * multicast URIs, an encoder configuration and stream parameters. The constructor rejects nulls
 * for the four required fields, while the two URIs may be null and are exposed as Optional. The
 * nested Builder collects fields mutably, and build passes them to the constructor, so validation
 * happens only at build time. builder(copy) seeds a builder from an existing instance to make
 * modified copies. Equality, hashing and toString cover all six fields.
 */
package com.meldavik.camera.driver.meldavik;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.schemas.service.videooutput._1.StreamParameters;

import java.net.URI;
import java.util.Optional;

public class VideoDataSourceConfig {
    private final String id;
    private final String profile;
    private final URI unicastUri;
    private final URI multicastUri;
    private final VideoEncoderConfiguration encoderConfig;
    private final StreamParameters streamParameters;

    /**
     * checkNotNull throws NullPointerException with the given message, so a missing id, profile,
     * encoder config or stream parameters fails here rather than at first use.
     */
    public VideoDataSourceConfig(String id, String profile, URI unicastUri, URI multicastUri,
            VideoEncoderConfiguration encoderConfig, StreamParameters streamParameters) {
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(profile, "profile (String) is a required field");
        this.profile = profile;
        this.unicastUri = unicastUri;
        this.multicastUri = multicastUri;
        Preconditions.checkNotNull(encoderConfig, "encoderConfig (VideoEncoderConfiguration) is a required field");
        this.encoderConfig = encoderConfig;
        Preconditions.checkNotNull(streamParameters, "streamParameters (StreamParameters) is a required field");
        this.streamParameters = streamParameters;
    }

    public String getId() {
        return id;
    }

    public String getProfile() {
        return profile;
    }

    /**
     * A null URI becomes Optional.empty(), so neither URI getter ever returns null.
     */
    public Optional<URI> getUnicastUri() {
        return Optional.ofNullable(unicastUri);
    }

    public Optional<URI> getMulticastUri() {
        return Optional.ofNullable(multicastUri);
    }

    public VideoEncoderConfiguration getEncoderConfig() {
        return encoderConfig;
    }

    public StreamParameters getStreamParameters() {
        return streamParameters;
    }

    /**
     * Setters do no validation, so a builder missing required fields fails only when build is
     * called.
     */
    public static class Builder {
        private String id;
        private String profile;
        private URI unicastUri;
        private URI multicastUri;
        private VideoEncoderConfiguration encoderConfig;
        private StreamParameters streamParameters;

        public Builder() {
        }

        /**
         * The Optionals are unwrapped back to null so the copy rebuilds an equal instance through
         * the same constructor.
         */
        public Builder(VideoDataSourceConfig original) {
            this.id = original.getId();
            this.profile = original.getProfile();
            this.unicastUri = original.getUnicastUri().orElse(null);
            this.multicastUri = original.getMulticastUri().orElse(null);
            this.encoderConfig = original.getEncoderConfig();
            this.streamParameters = original.getStreamParameters();
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder profile(String profile) {
            this.profile = profile;
            return this;
        }

        public Builder unicastUri(URI unicastUri) {
            this.unicastUri = unicastUri;
            return this;
        }

        public Builder multicastUri(URI multicastUri) {
            this.multicastUri = multicastUri;
            return this;
        }

        public Builder encoderConfig(VideoEncoderConfiguration encoderConfig) {
            this.encoderConfig = encoderConfig;
            return this;
        }

        public Builder streamParameters(StreamParameters streamParameters) {
            this.streamParameters = streamParameters;
            return this;
        }

        public VideoDataSourceConfig build() {
            return new VideoDataSourceConfig(id, profile, unicastUri, multicastUri, encoderConfig, streamParameters);
        }
    }

    /**
     * Two configs are equal when all six fields match, and Objects.equal treats two null URIs as
     * equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof VideoDataSourceConfig)) {
            return false;
        }

        VideoDataSourceConfig that = (VideoDataSourceConfig) other;
        return Objects.equal(this.id, that.id)
                && Objects.equal(this.profile, that.profile)
                && Objects.equal(this.unicastUri, that.unicastUri)
                && Objects.equal(this.multicastUri, that.multicastUri)
                && Objects.equal(this.encoderConfig, that.encoderConfig)
                && Objects.equal(this.streamParameters, that.streamParameters);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields as equals, so equal instances get equal hash codes.
        return Objects.hashCode(id, profile, unicastUri, multicastUri, encoderConfig, streamParameters);
    }

    @Override
    public String toString() {
        // omitNullValues drops absent URIs from the output instead of printing them as null.
        return MoreObjects.toStringHelper(VideoDataSourceConfig.class)
                .add("id", id)
                .add("profile", profile)
                .add("unicastUri", unicastUri)
                .add("multicastUri", multicastUri)
                .add("encoderConfig", encoderConfig)
                .add("streamParameters", streamParameters)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Example: builder(cfg).multicastUri(null).build() yields a config equal to cfg except that it
     * has no multicast URI.
     */
    public static Builder builder(VideoDataSourceConfig copy) {
        return new Builder(copy);
    }
}
