/*
 * Adds a media profile token to an RTSP audio source. PBuilder holds the token given to
 * withProfileToken, and the constructor copies it after the parent has taken the rest of the
 * builder. getMediaProfileToken returns it, or null if it was never set.
 */
package com.meldavik.camera.driver.meldavik;

import com.meldavik.camera.driver.rtsp.RtspAudioDataSource;
import com.meldavik.camera.onvif.profileg.MediaProfileTokenProvider;

public class MeldavikRtspAudioDataSource extends RtspAudioDataSource implements MediaProfileTokenProvider
{
    private String token;

    public MeldavikRtspAudioDataSource( PBuilder builder )
    {
        super( builder );
        
        token = builder.token;
    }

    /**
     * Get a builder for the MeldavikRtspAudioDataSource
     * 
     * @return the builder
     */
    public static PBuilder builder()
    {
        return new PBuilder();
    }

    public static final class PBuilder extends RtspAudioDataSource.Builder
    {
        private String token;

        public PBuilder withProfileToken( String token )
        {
            this.token = token;

            return this;
        }

        @Override
        public MeldavikRtspAudioDataSource build()
        {
            // Returns the subclass, so the caller gets the token-carrying type.
            return new MeldavikRtspAudioDataSource( this );
        }
    }

    @Override
    public String getMediaProfileToken()
    {
        return token;
    }
}
