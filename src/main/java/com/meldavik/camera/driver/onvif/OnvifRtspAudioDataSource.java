/*
 * RTSP audio source that also reports the token of the ONVIF media Profile it was built from. The
 * Builder adds the profile to the shared RTSP builder settings and hands itself to the
 * constructor.
 */
package com.meldavik.camera.driver.onvif;

import static java.util.Objects.requireNonNull;

import com.meldavik.camera.driver.rtsp.RtspAudioDataSource;
import com.meldavik.camera.onvif.profileg.MediaProfileTokenProvider;

import org.onvif.ver10.schema.Profile;

public class OnvifRtspAudioDataSource extends RtspAudioDataSource implements MediaProfileTokenProvider {

    private Profile profile;

    private OnvifRtspAudioDataSource(Builder builder) {
        super(builder);
        this.profile = builder.profile;
    }

    /**
     * If the builder never received withProfile, the profile is null and this call throws
     * NullPointerException.
     */
    public String getMediaProfileToken() {
        return profile.getToken();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends BaseBuilder<Builder> {

        private Profile profile;

        @Override
        public Builder clear() {
            super.clear();
            this.profile = null;
            return this;
        }

        public Builder withProfile(Profile profile) {
            this.profile = requireNonNull(profile);
            return this;
        }

        public OnvifRtspAudioDataSource build() {
            return new OnvifRtspAudioDataSource(this);
        }
    }
}
