/*
 * Holds the settings of one Axis video stream profile: name, description, codec, resolution,
 * group-of-pictures length, frame rate and bit rate. Values are set only through the Builder. They
 * can be set one at a time with setters that reject negatives and the UNDEFINED codec, or all
 * together from a URL-encoded parameter string through withParameters. build() checks that a name,
 * a resolution and a defined codec are present, then copies everything into a new profile.
 */
package com.meldavik.camera.driver.axis;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.meldavik.camera.driver.api.Resolution;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

/**
 * Represents the stream profile commonly found in Axis Communications devices.
 */
public class StreamProfile {
    /**
     * All three constants equal 0, the same value clear() gives the bit rate and frame rate. A
     * profile built without explicit rates therefore reports these values.
     */
    public static final int VARIABLE_VIDE0_BITRATE = 0;
    public static final int MAX_VIDEO_BITRATE = 0;
    public static final int UNLIMITED_FRAMERATE = 0;

    public enum VideoCodec {
        H264("h264"),
        MPEG4("mpeg4"),
        JPEG("jpeg"),
        BITMAP("bitmap"),
        UNDEFINED("undefined");

        private final String value;

        VideoCodec(String value) {
            this.value = value;
        }

        /**
         * Matching is exact and case-sensitive, so "H264" maps to UNDEFINED, and a null argument
         * throws NullPointerException from the string switch. Each constant's toString returns its
         * own lowercase value, so fromString(c.toString()) returns c for every constant.
         */
        public static VideoCodec fromString(String codec) {
            VideoCodec result;
            switch (codec){
                case "h264":
                    result = H264;
                    break;
                case "mpeg4":
                    result = MPEG4;
                    break;
                case "jpeg":
                    result = JPEG;
                    break;
                case "bitmap":
                    result = BITMAP;
                    break;
                default:
                    result = UNDEFINED;
                    break;
            }
            return result;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private VideoCodec codec;

    private Resolution resolution;

    private int gop;

    private String name;

    private String description;

    private int framerate;

    private int bitrate;

    private StreamProfile() {
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public VideoCodec getVideoCodec() {
        return codec;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public int getFramerate() {
        return framerate;
    }

    public int getGop() {
        return gop;
    }

    public int getBitrate() {
        return bitrate;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private VideoCodec codec;

        private Resolution resolution;

        private int gop;

        private String name;

        private String description;

        private int framerate;

        private int bitrate;

        public Builder() {
            clear();
        }

        /**
         * Restores the defaults, including codec UNDEFINED, which build() rejects. A codec must
         * therefore be set again after each clear.
         */
        public Builder clear() {
            this.name = null;
            this.description = null;
            this.resolution = null;
            this.gop = 0;
            this.codec = VideoCodec.UNDEFINED;
            this.bitrate = 0;
            this.framerate = 0;
            return this;
        }

        public Builder withName(String name) {
            this.name = Preconditions.checkNotNull(name);
            return this;
        }

        public Builder withDescription(String description) {
            this.description = Preconditions.checkNotNull(description);
            return this;
        }

        public Builder withResolution(Resolution resolution) {
            this.resolution = Preconditions.checkNotNull(resolution);
            return this;
        }

        /**
         * Because UNDEFINED is refused here, build() only sees it when no codec was ever set or
         * when withParameters loaded an unknown one.
         */
        public Builder withCodec(VideoCodec codec) {
            Preconditions.checkNotNull(codec);
            Preconditions.checkArgument(codec != VideoCodec.UNDEFINED, "Must define a codec");
            this.codec = codec;
            return this;
        }

        /**
         * Unlike the setters around it, this one adds no range check on width or height; whatever
         * the Resolution constructor accepts is kept.
         */
        public Builder withResolution(int width, int height) {
            this.resolution = new Resolution(width, height);
            return this;
        }

        /**
         * Zero is accepted, the value of UNLIMITED_FRAMERATE; only negative values throw
         * IllegalArgumentException.
         */
        public Builder withFramerate(int framerate) {
            Preconditions.checkArgument(framerate >= 0, "Frame-rate must be a positive integer");
            this.framerate = framerate;
            return this;
        }

        public Builder withGop(int gop) {
            Preconditions.checkArgument(gop >= 0, "GOP must be a positive integer");
            this.gop = gop;
            return this;
        }

        public Builder withBitrate(int bitrate) {
            Preconditions.checkArgument(bitrate >= 0, "Bit-rate must be a postive integer");
            this.bitrate = bitrate;
            return this;
        }

        /**
         * The whole string is URL-decoded as UTF-8 before it is split. For example,
         * "videocodec%3Dh264%26fps%3D25" becomes videocodec=h264&fps=25, and an encoded '&' or '='
         * inside a value then acts as a separator. An empty Optional leaves the builder untouched.
         * A non-numeric fps, videokeyframeinterval or videobitrate throws NumberFormatException.
         */
        public Builder withParameters(Optional<String> params) throws UnsupportedEncodingException {
            Preconditions.checkNotNull(params);
            if(params.isPresent()) {
                String result = URLDecoder.decode(params.get(),  StandardCharsets.UTF_8.name());
                Map<String, String> map = Splitter.on('&')
                        .omitEmptyStrings()
                        .trimResults()
                        .withKeyValueSeparator('=')
                        .split(result);
                // None of the range or UNDEFINED checks of the setters run here. A missing fps,
                // videokeyframeinterval or videobitrate key leaves the builder's value, and a
                // missing videocodec throws NullPointerException.
                this.codec = VideoCodec.fromString(map.get("videocodec"));
                this.resolution = Resolution.valueOf(map.get("resolution"));
                this.framerate = map.containsKey("fps") ? Integer.valueOf(map.get("fps")) : this.framerate;
                this.gop = map.containsKey("videokeyframeinterval") ? Integer.valueOf(map.get("videokeyframeinterval")) : this.gop;
                this.bitrate = map.containsKey("videobitrate") ? Integer.valueOf(map.get("videobitrate")) : this.bitrate;
            }
            return this;
        }

        /**
         * A videocodec value that fromString does not know leaves codec UNDEFINED, which fails
         * here with IllegalStateException. The description may stay null, and gop, framerate and
         * bitrate default to 0.
         */
        public StreamProfile build() {
            Preconditions.checkState(this.resolution != null, "VideoProfile resolution not defined");
            Preconditions.checkState(this.name != null, "VideoProfile name not defined");
            Preconditions.checkState(this.codec != VideoCodec.UNDEFINED, "VideoProfile codec not defined");

            StreamProfile profile = new StreamProfile();
            profile.name = this.name;
            profile.description = this.description;
            profile.codec = this.codec;
            profile.resolution = this.resolution;
            profile.gop = this.gop;
            profile.framerate = this.framerate;
            profile.bitrate = this.bitrate;

            return profile;
        }
    }
}
