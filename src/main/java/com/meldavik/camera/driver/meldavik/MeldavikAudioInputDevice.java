/*
 * Extends the audio input device type with one extra string, the legacy data-source id. Its
 * Builder subclasses the base builder, so the inherited setters return this Builder, and build()
 * hands the extra value to the protected constructor.
 */
package com.meldavik.camera.driver.meldavik;

import com.meldavik.camera.driver.api.AudioInputDevice;

public class MeldavikAudioInputDevice extends AudioInputDevice {

    private final String legacyDataSourceId;

    protected MeldavikAudioInputDevice(Builder builder, String legacyDataSourceId) {
        super(builder);
        this.legacyDataSourceId = legacyDataSourceId;
    }

    public String getLegacyDataSourceId() {
        return legacyDataSourceId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends AudioInputDevice.BaseBuilder<Builder> {

        private String legacyDataSourceId;

        public Builder withLegacyDataSourceId(String legacyDataSourceId) {
            this.legacyDataSourceId = legacyDataSourceId;
            return this;
        }

        public MeldavikAudioInputDevice build() {
            return new MeldavikAudioInputDevice(this, legacyDataSourceId);
        }
    }
}
