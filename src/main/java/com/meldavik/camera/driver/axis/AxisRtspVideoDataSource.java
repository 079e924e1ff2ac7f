/*
 * Builds an RTSP video source from an Axis StreamProfile. The Builder's withProfile keeps the
 * profile and also turns it into the encoder configuration given to the base builder, so codec,
 * resolution, frame rate and bit rate all come from the profile. build() refuses to run until a
 * profile has been given.
 */
package com.meldavik.camera.driver.axis;

import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.rtsp.RtspVideoDataSource;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AxisRtspVideoDataSource extends RtspVideoDataSource {
    private static final Logger LOG = LoggerFactory.getLogger(AxisRtspVideoDataSource.class);

    private StreamProfile profile;

    /**
     * The profile is read from the same builder after the base class has been initialised from it.
     */
    private AxisRtspVideoDataSource(Builder builder) {
        super(builder);
        this.profile = builder.profile;
    }

    /**
     * Returns the underlying {@link StreamProfile} that this data-source is based on.
     */
    public StreamProfile getStreamProfile() {
        return profile;
    }

    @Override
    public void requestSynchronizationPoint() {
        // Intentionally a no-op.
    }


    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Copies the profile's fields one to one. For example, a JPEG 640x480 profile at 15 fps with
     * bitrate 0 becomes an MJPEG configuration of 640x480, 15 frames per second and 0 bits per
     * second.
     */
    static VideoEncoderConfiguration toVideoEncoderConfiguration(StreamProfile profile) {
        Resolution res = profile.getResolution();

        VideoEncoderConfiguration.Builder builder = VideoEncoderConfiguration.builder()
                .withFormat(toVideoFormat(profile.getVideoCodec()))
                .withResolution(res.getWidth(), res.getHeight())
                .withFramesPerSecond(profile.getFramerate())
                .withBitsPerSecond(profile.getBitrate());

        return builder.build();
    }

    /**
     * Only H264, MPEG4 and JPEG have a matching VideoFormat. BITMAP and UNDEFINED end in a
     * DriverException, so withProfile fails for such profiles before any source is built.
     */
    private static VideoFormat toVideoFormat(StreamProfile.VideoCodec codec) {
        switch (codec) {
            case H264:
                return VideoFormat.H264;
            case MPEG4:
                return VideoFormat.MPEG4;
            case JPEG:
                return VideoFormat.MJPEG;
            default:
                throw new DriverException("Unsupported codec (%s) provided", codec);
        }
    }

    public static class Builder extends RtspVideoDataSource.BaseBuilder<Builder> {
        private StreamProfile profile;

        public Builder withProfile(StreamProfile profile) {
            this.profile = Objects.requireNonNull(profile);
            this.withEncoderConfiguration(toVideoEncoderConfiguration(profile));
            return this;
        }

        public AxisRtspVideoDataSource build() {
            Preconditions.checkState(profile != null, "Required field profile not set");
            return new AxisRtspVideoDataSource(this);
        }
    }
}
