/*
 * An audio input device that also carries the AudioStream it was made from. Its builder extends
 * the base audio-input builder and adds the stream. build checks that id, channel count, name and
 * stream are all set before the private constructor hands the builder to the base class and copies
 * the stream.
 */
package com.meldavik.camera.driver.panasonic;

import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.AudioInputDevice;

import java.util.Objects;

/**
 * The camera's audio input, with the audio stream settings it was built from. It counts as
 * enabled when it has a data source, which it gets only while the stream is enabled.
 */
public class PanasonicAudioInputDevice extends AudioInputDevice {
    /**
     * Set only from the builder and never reassigned, so a different stream means building a new
     * device.
     */
    private AudioStream audioStream;

    private PanasonicAudioInputDevice(final Builder builder) {
        // The superclass constructor takes the base fields from the builder; only the stream is
        // copied here.
        super(builder);
        this.audioStream = builder.audioStream;
    }

    public AudioStream getAudioStream() {
        return audioStream;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends AudioInputDevice.BaseBuilder<Builder> {
        private AudioStream audioStream;

        public Builder() {
            // Calling clear from the constructor starts each builder from the base defaults, with
            // no stream.
            clear();
        }

        @Override
        public Builder clear() {
            // Resets the base fields first, then drops the stream too, so a reused builder does
            // not carry an old stream into the next device.
            super.clear();
            this.audioStream = null;
            return this;
        }

        public Builder withAudioStream(final AudioStream stream) {
            // A null stream fails here at once rather than later at build.
            this.audioStream = Objects.requireNonNull(stream);
            return this;
        }

        public PanasonicAudioInputDevice build() {
            Preconditions.checkState(id != null, "Id must be set");
            // A channel count of 0 or below is treated as unset and rejected.
            Preconditions.checkState(channels > 0, "Number of channels must be set.");
            Preconditions.checkState(name != null, "Name must be set");
            Preconditions.checkState(audioStream != null, "Audio stream not set");
            return new PanasonicAudioInputDevice(this);
        }
    }
}
