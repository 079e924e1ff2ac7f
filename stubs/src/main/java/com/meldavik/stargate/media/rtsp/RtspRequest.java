// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.rtsp), written from its callers.
package com.meldavik.stargate.media.rtsp;

import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;

import java.net.URI;
import java.util.Optional;

/**
 * An RTSP request as built by {@link RtspRequestBuilder}; the client adds CSeq and authorization
 * when it sends it.
 */
public final class RtspRequest
{
   private final HttpMethod method;
   private final URI uri;
   private final HttpHeaders headers;
   private final Optional<String> content;

   RtspRequest(HttpMethod method, URI uri, HttpHeaders headers, Optional<String> content)
   {
      this.method = method;
      this.uri = uri;
      this.headers = headers;
      this.content = content;
   }

   public HttpMethod getMethod()
   {
      return method;
   }

   public URI getUri()
   {
      return uri;
   }

   public HttpHeaders getHeaders()
   {
      return headers;
   }

   public Optional<String> getContent()
   {
      return content;
   }

   @Override
   public String toString()
   {
      return method + " " + uri;
   }
}
