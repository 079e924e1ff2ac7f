package com.meldavik.camera.driver.meldavik;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.rtsp.RtspVideoDataSource;
import com.meldavik.camera.onvif.profileg.MediaProfileTokenProvider;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides RTSP Packets that represent the video data that came back from a session with the
 * RTSP server.
 */
public class MeldavikRtspVideoDataSource extends RtspVideoDataSource implements MediaProfileTokenProvider
{
    private final static Logger LOG = LoggerFactory.getLogger( MeldavikRtspVideoDataSource.class );

    /**
     * Cleared after the first RtspClientException and never set again, so SET_PARAMETER is
     * abandoned for the life of this source.
     */
    private boolean useSetParameter = true;
    
    private String token;

    public MeldavikRtspVideoDataSource( PBuilder builder )
    {
        super( builder );
        
        token = builder.token;
    }

    /**
     * Request an I frame on this session.
     *
     * A PLAY command is always sent. A SET_PARAMETER request forcing an
     * I frame follows it, until an RTSP request fails; from then on only
     * the PLAY command is used.
     */
    @Override
    public synchronized void requestSynchronizationPoint() 
    {
        // Synchronized so the flag is read and cleared consistently when several threads request
        // I-frames.
        LOG.debug( "Sending RTSP to request I-Frame on {}", getRtspEndpoint() );

        try
        {
            play( ImmutableMap.of());  

            if( useSetParameter )
            {
                setParamater( ImmutableMap.of(), Optional.of("force.iframe: true")).status();
            }
        }
        catch(RtspClientException rce)
        {
            // Also cleared when PLAY itself failed, even though SET_PARAMETER was never tried in
            // that call.
            useSetParameter = false;

            LOG.debug("Caught exception:",rce);
        }
    }

    /**
     * Get a builder for the MeldavikRtspVideoSource
     * @return the builder
     */
    public static PBuilder builder()
    {
        return new PBuilder();
    }

    public static final class PBuilder extends RtspVideoDataSource.Builder
    {
        private String token;

        public PBuilder withProfileToken( String token )
        {
            this.token = token;

            return this;
        }

        @Override
        public MeldavikRtspVideoDataSource build()
        {
            // creds comes from the parent builder; building without credentials throws
            // NullPointerException, while a missing token is allowed.
            Preconditions.checkNotNull(creds);
            
            return new MeldavikRtspVideoDataSource( this );
        }
    }

    @Override
    public String getMediaProfileToken()
    {
        return token;
    }
}
