package com.meldavik.camera.driver.meldavik;

import com.google.common.base.MoreObjects;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import javax.ws.rs.core.UriBuilder;

/**
 * Represents an endpoint from which an associated server has sent or will 
 * send data either as a unicast or multicast stream.
 * 
 */
public class RtspEndpoint
{
    private static final int RTSP_PORT = 554;
    private URI              rtspUrl;
    private boolean          isMulticast;
    private int              id;

    public RtspEndpoint( String rtspUrl, String transmissionType, int id )
    {
        try
        {
            if( rtspUrl.startsWith( "rtsp://" ) )
            {
                this.rtspUrl = UriBuilder.fromUri( rtspUrl ).build();
                // URI.getPort returns -1 when the URL names no port.
                if( this.rtspUrl.getPort() == -1 )
                {
                    this.rtspUrl = UriBuilder.fromUri( this.rtspUrl ).port( RTSP_PORT )
                                    .build();
                }
            }
            else
            {
                // URLs with other schemes are parsed as they are, with no default port.
                this.rtspUrl = new URI( rtspUrl );
            }
            // Only the exact, case-sensitive "multicast" counts; null or any other value means
            // unicast.
            this.isMulticast = transmissionType != null
                && transmissionType.equals( "multicast" );
            this.id = id;
        }
        catch( URISyntaxException e )
        {
            // The checked URISyntaxException is rethrown as the driver's exception, with the
            // offending string in the message.
            throw new MeldavikDriverException( "Failed to create URI: " + rtspUrl,
                e );
        }
    }

    public URI getRtspUrl()
    {
        return rtspUrl;
    }

    public boolean isMulticast()
    {
        return isMulticast;
    }

    public int getStreamId()
    {
        return id;
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper( RtspEndpoint.class )
                .add( "url", rtspUrl )
                .add( "multicast", isMulticast )
                .add( "stream id", id )
                .toString();
    }

    @Override
    public int hashCode()
    {
        // Uses the same three fields as equals, so equal endpoints hash alike.
        return Objects.hash( id, isMulticast, rtspUrl );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }

        // The instanceof test also returns false for null.
        if( !( obj instanceof RtspEndpoint ) )
        {
            return false;
        }

        RtspEndpoint other = (RtspEndpoint) obj;
        return Objects.equals( id, other.id ) && Objects.equals( isMulticast, other.isMulticast ) && Objects.equals( rtspUrl, other.rtspUrl );
    }
}
