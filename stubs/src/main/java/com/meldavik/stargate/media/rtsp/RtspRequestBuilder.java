// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.rtsp), written from its callers.
package com.meldavik.stargate.media.rtsp;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.rtsp.RtspHeaderNames;

import java.net.URI;
import java.util.Objects;
import java.util.Optional;

/**
 * Builds an {@link RtspRequest}. Headers given null values are left out, so a request before the
 * first SETUP can be given a null session.
 */
public class RtspRequestBuilder
{
   private final HttpMethod method;
   private final URI uri;
   private final HttpHeaders headers = new DefaultHttpHeaders();
   private String content;

   public RtspRequestBuilder(HttpMethod method, URI uri)
   {
      this.method = Objects.requireNonNull(method);
      this.uri = Objects.requireNonNull(uri);
   }

   public RtspRequestBuilder header(String name, String value)
   {
      if (value != null)
      {
         headers.set(name, value);
      }
      return this;
   }

   public RtspRequestBuilder session(String sessionId)
   {
      return header(RtspHeaderNames.SESSION.toString(), sessionId);
   }

   public RtspRequestBuilder transport(String transport)
   {
      return header(RtspHeaderNames.TRANSPORT.toString(), transport);
   }

   public RtspRequestBuilder range(Range range)
   {
      return header(RtspHeaderNames.RANGE.toString(), range.toString());
   }

   public RtspRequestBuilder scale(double scale)
   {
      return header(RtspHeaderNames.SCALE.toString(), String.valueOf(scale));
   }

   /**
    * Sets the body and its Content-Type.
    */
   public RtspRequestBuilder content(String contentType, String body)
   {
      this.content = body;
      return header(RtspHeaderNames.CONTENT_TYPE.toString(), contentType);
   }

   public RtspRequest build()
   {
      return new RtspRequest(method, uri, headers.copy(), Optional.ofNullable(content));
   }
}
