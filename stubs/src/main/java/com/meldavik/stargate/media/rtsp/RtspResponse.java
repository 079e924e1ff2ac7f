// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.rtsp), written from its callers.
package com.meldavik.stargate.media.rtsp;

import com.meldavik.stargate.media.rtsp.client.RtspClientException;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.rtsp.RtspHeaderNames;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import javax.sdp.SdpFactory;
import javax.sdp.SdpParseException;
import javax.sdp.SessionDescription;

/**
 * A response to an RTSP request: status, headers and body.
 */
public final class RtspResponse
{
   private final HttpResponseStatus status;
   private final HttpHeaders headers;
   private final byte[] content;

   public RtspResponse(HttpResponseStatus status, HttpHeaders headers, byte[] content)
   {
      this.status = status;
      this.headers = headers;
      this.content = content;
   }

   public HttpResponseStatus status()
   {
      return status;
   }

   public Optional<String> getHeader(CharSequence name)
   {
      return Optional.ofNullable(headers.get(name));
   }

   public List<String> getHeaders(CharSequence name)
   {
      return headers.getAll(name);
   }

   public Optional<Session> getSession()
   {
      return Session.parse(headers.get(RtspHeaderNames.SESSION));
   }

   public String getContentAsString()
   {
      return new String(content, StandardCharsets.UTF_8);
   }

   /**
    * @throws RtspClientException if the body is no session description
    */
   public SessionDescription getContentAsSdp()
   {
      try
      {
         return SdpFactory.getInstance().createSessionDescription(getContentAsString());
      }
      catch (SdpParseException e)
      {
         throw new RtspClientException("Response holds no valid session description", e);
      }
   }

   @Override
   public String toString()
   {
      return status.toString();
   }
}
