/*
 * An immutable URI paired with a flag that marks it as multicast, built only through its Builder.
 * It has no equals, so two instances holding the same values compare by identity.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;

import java.net.URI;

/**
 * A URI a data source can be streamed from, and whether it is a multicast one.
 */
public class StreamingUri
{
   private final URI uri;
   private final boolean multicast;

   private StreamingUri(URI uri, boolean multicast)
   {
      this.uri = uri;
      this.multicast = multicast;
   }

   public URI getUri()
   {
      return uri;
   }

   public boolean isMulticast()
   {
      return multicast;
   }

   public static Builder builder()
   {
      return new Builder();
   }

   public static class Builder
   {
      private URI uri;
      /**
       * Defaults to false, so a builder that never calls multicast describes a URI that is not
       * multicast.
       */
      private boolean multicast;

      private Builder()
      {
      }

      public Builder uri(URI uri)
      {
         this.uri = uri;
         return this;
      }

      public Builder multicast(boolean multicast)
      {
         this.multicast = multicast;
         return this;
      }

      public StreamingUri build()
      {
         // Nothing is checked, so a null URI passes through to the built object.
         return new StreamingUri(uri, multicast);
      }
   }

   @Override
   public String toString()
   {
      return MoreObjects.toStringHelper(this).add("uri", uri).add("multicast", multicast).toString();
   }
}
