/*
 * Maps each RTP payload type to the group host and port it is sent to. The Builder collects the
 * entries, and build freezes them into an ImmutableMap, so the built object cannot change.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;
import com.google.common.net.HostAndPort;

/**
 * Where a multicast stream is sent: for each RTP payload type, its group address and port.
 */
public class MulticastInformation
{
   private final ImmutableMap<Byte, HostAndPort> payloadConnections;

   private MulticastInformation(ImmutableMap<Byte, HostAndPort> payloadConnections)
   {
      this.payloadConnections = payloadConnections;
   }

   public ImmutableMap<Byte, HostAndPort> getPayloadConnections()
   {
      return payloadConnections;
   }

   public static Builder builder()
   {
      return new Builder();
   }

   public static class Builder
   {
      /**
       * Entries collect here in insertion order until build; the builder is final, but its
       * contents grow with every add.
       */
      private final ImmutableMap.Builder<Byte, HostAndPort> payloadConnections = ImmutableMap.builder();

      private Builder()
      {
      }

      public Builder addPayloadAndConnection(byte payloadType, HostAndPort connection)
      {
         // The byte is boxed to a Byte key. A repeated payload type is accepted here, and the
         // choice between the entries is left to build.
         payloadConnections.put(payloadType, connection);
         return this;
      }

      public MulticastInformation build()
      {
         // buildKeepingLast keeps the last connection for a repeated key: adding payload 96 with
         // host A and then with host B leaves B, where a plain build would throw.
         return new MulticastInformation(payloadConnections.buildKeepingLast());
      }
   }

   @Override
   public String toString()
   {
      return MoreObjects.toStringHelper(this).add("payloadConnections", payloadConnections).toString();
   }
}
