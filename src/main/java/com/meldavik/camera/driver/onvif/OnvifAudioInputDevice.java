/*
 * Exposes a camera's audio input through OnvifDataSourcesManager. Whether the input is enabled and
 * which data sources it has are both asked of the manager on each call, not cached. The builder
 * must be given the manager before build.
 */
package com.meldavik.camera.driver.onvif;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.AudioInputDevice;

import java.util.Objects;
import java.util.Optional;

public class OnvifAudioInputDevice extends AudioInputDevice {
    private OnvifDataSourcesManager datasourceMgr;

    private OnvifAudioInputDevice(final Builder builder) {
        super(builder);
        this.datasourceMgr = builder.mgr;
    }

    @Override
    public boolean isEnabled() {
        return this.datasourceMgr.isAudioConfigured();
    }

    @Override
    public ImmutableList<AudioDataSource> getDataSources() {
        Optional<AudioDataSource> ads = this.datasourceMgr.getAudioDataSource();
        // Yields a one-element list when the manager has an audio data source, and an empty list
        // otherwise.
        return ads.isPresent() ? ImmutableList.of(ads.get()) : ImmutableList.of();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends AudioInputDevice.BaseBuilder<Builder> {
        private OnvifDataSourcesManager mgr;

        public Builder() {
            clear();
        }

        @Override
        public Builder clear() {
            super.clear();
            this.mgr = null;
            return this;
        }

        /**
         * A null manager throws NullPointerException here rather than at build.
         */
        public Builder withDataSourceManager(final OnvifDataSourcesManager mgr) {
            this.mgr = Objects.requireNonNull(mgr);
            return this;
        }

        public OnvifAudioInputDevice build() {
            // Throws IllegalStateException if withDataSourceManager was never called, or if clear
            // ran after it.
            Preconditions.checkState(mgr != null, "DataSource manager not set");

            return new OnvifAudioInputDevice(this);
        }
    }
}
