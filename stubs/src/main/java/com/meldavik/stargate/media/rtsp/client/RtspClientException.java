// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.rtsp.client), written from its callers.
package com.meldavik.stargate.media.rtsp.client;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.Optional;

/**
 * An RTSP request failed: no connection, no answer in time, or an error status (which
 * {@link #getStatus()} then gives). Unchecked.
 */
public class RtspClientException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   private final transient HttpResponseStatus status;

   public RtspClientException(String message)
   {
      this(message, (Throwable) null);
   }

   public RtspClientException(String message, Throwable cause)
   {
      super(message, cause);
      this.status = null;
   }

   public RtspClientException(HttpResponseStatus status, String message)
   {
      super(message);
      this.status = status;
   }

   public Optional<HttpResponseStatus> getStatus()
   {
      return Optional.ofNullable(status);
   }
}
