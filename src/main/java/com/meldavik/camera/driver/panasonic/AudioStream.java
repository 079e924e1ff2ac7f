/*
 * Immutable description of one audio stream: its encoding, mode, bitrate, sample interval and RTSP
 * address. Instances can only be made through the nested Builder, which copies its fields into a
 * new object on each build() call. build() insists that an encoding and an RTSP URI have been set;
 * mode defaults to OFF and the numbers default to 0.
 */
package com.meldavik.camera.driver.panasonic;

import com.google.common.base.Preconditions;

import java.net.URI;
import java.util.Objects;

public class AudioStream {

    private int sampleIntervalMsec;
    private int bitrate;
    private AudioEncoding encoding;
    private AudioMode mode;
    private URI rtspUri;

    private AudioStream() {
    }

    /**
     * True only for the IN, INOUT and INOUT_FULL modes, so a stream left at the builder's default
     * OFF mode counts as disabled.
     */
    boolean isEnabled() {
        return this.mode == AudioMode.IN || this.mode == AudioMode.INOUT || this.mode == AudioMode.INOUT_FULL;
    }

    public int getBitrate() {
        return this.bitrate;
    }

    public AudioMode getMode() {
        return this.mode;
    }

    public int getSampleIntervalMsec() {
        return this.sampleIntervalMsec;
    }

    public AudioEncoding getEncoding() {
        return this.encoding;
    }

    public URI getRtspUri() {
        return this.rtspUri;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private int sampleIntervalMsec;
        private int bitrate;
        private AudioEncoding encoding;
        private AudioMode mode;
        private URI rtspUri;

        public Builder() {
            this.clear();
        }

        /**
         * Resets the mode to OFF, the encoding to UNKNOWN and both numbers to 0; the RTSP URI is
         * left as it was.
         */
        public Builder clear() {
            this.bitrate = 0;
            this.mode = AudioMode.OFF;
            this.encoding = AudioEncoding.UNKNOWN;
            this.sampleIntervalMsec = 0;
            return this;
        }

        public Builder withEncoding(AudioEncoding encoding) {
            this.encoding = Objects.requireNonNull(encoding);
            return this;
        }

        public Builder withMode(AudioMode mode) {
            this.mode = Objects.requireNonNull(mode);
            return this;
        }

        public Builder withBitRate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        /**
         * The value given here is stored as the sample interval in milliseconds.
         */
        public Builder withSampleRate(int rate) {
            this.sampleIntervalMsec = rate;
            return this;
        }

        public Builder withRtspUri(URI uri) {
            this.rtspUri = Objects.requireNonNull(uri);
            return this;
        }

        /**
         * Guava's checkState throws IllegalStateException when the encoding is still UNKNOWN or no
         * URI was supplied.
         */
        public AudioStream build() {
            Preconditions.checkState(encoding != AudioEncoding.UNKNOWN, "audio encoding not set");
            Preconditions.checkState(rtspUri != null, "Rtsp uri is not set");
            AudioStream stream = new AudioStream();
            stream.sampleIntervalMsec = this.sampleIntervalMsec;
            stream.bitrate = this.bitrate;
            stream.encoding = this.encoding;
            stream.mode = this.mode;
            stream.rtspUri = this.rtspUri;
            return stream;
        }
    }

}
