// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.rtsp), written from its callers.
package com.meldavik.stargate.media.rtsp;

import com.google.common.base.Preconditions;

import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

/**
 * One transport specification of an RTSP Transport header (RFC 2326 section 12.39): how RTP and
 * RTCP travel, and on which channels, ports or group. {@link #toString()} gives the header value.
 */
public final class TransportParameters
{
   private final TransportTypeEnum transportType;
   private final Optional<Pair<Integer, Integer>> interleavedChannels;
   private final Optional<Pair<Integer, Integer>> clientPorts;
   private final Optional<Pair<Integer, Integer>> ports;
   private final Optional<String> destination;

   private TransportParameters(Builder builder)
   {
      this.transportType = Preconditions.checkNotNull(builder.transportType, "transport type");
      this.interleavedChannels = Optional.ofNullable(builder.interleavedChannels);
      this.clientPorts = Optional.ofNullable(builder.clientPorts);
      this.ports = Optional.ofNullable(builder.ports);
      this.destination = Optional.ofNullable(builder.destination);
   }

   public static Builder builder()
   {
      return new Builder();
   }

   /**
    * Reads the first transport of a Transport header value, such as
    * {@code RTP/AVP;multicast;destination=239.0.0.1;port=5000-5001;ttl=16}.
    */
   public static TransportParameters parse(String header)
   {
      String[] parts = header.split(",")[0].split(";");
      String protocol = parts[0].trim().toUpperCase();
      Builder builder = builder();
      boolean multicast = false;
      for (int i = 1; i < parts.length; i++)
      {
         String[] pair = parts[i].trim().split("=", 2);
         String name = pair[0].trim().toLowerCase();
         String value = pair.length > 1 ? pair[1].trim() : "";
         switch (name)
         {
         case "multicast":
            multicast = true;
            break;
         case "interleaved":
            builder.interleavedChannels(parseRange(value));
            break;
         case "client_port":
            builder.clientPorts(parseRange(value));
            break;
         case "port":
            builder.ports(parseRange(value));
            break;
         case "destination":
            builder.destination(value);
            break;
         default:
            break;
         }
      }
      if (protocol.endsWith("/TCP"))
      {
         builder.transportType(TransportTypeEnum.RTSP_INTERLEAVED);
      }
      else
      {
         builder.transportType(multicast ? TransportTypeEnum.UDP_MULTICAST : TransportTypeEnum.UDP_UNICAST);
      }
      return builder.build();
   }

   /**
    * "5000-5001" gives (5000, 5001); a single "5000" gives (5000, 5001).
    */
   private static Pair<Integer, Integer> parseRange(String value)
   {
      String[] bounds = value.split("-", 2);
      int low = Integer.parseInt(bounds[0].trim());
      return Pair.of(low, bounds.length > 1 ? Integer.parseInt(bounds[1].trim()) : low + 1);
   }

   public TransportTypeEnum getTransportType()
   {
      return transportType;
   }

   public Optional<Pair<Integer, Integer>> getInterleavedChannels()
   {
      return interleavedChannels;
   }

   public Optional<Pair<Integer, Integer>> getClientPorts()
   {
      return clientPorts;
   }

   /**
    * @return the multicast ports (the {@code port} parameter)
    */
   public Optional<Pair<Integer, Integer>> getPorts()
   {
      return ports;
   }

   public Optional<String> getDestination()
   {
      return destination;
   }

   @Override
   public String toString()
   {
      StringBuilder value = new StringBuilder();
      switch (transportType)
      {
      case RTSP_INTERLEAVED:
         value.append("RTP/AVP/TCP;unicast");
         break;
      case UDP_UNICAST:
         value.append("RTP/AVP;unicast");
         break;
      default:
         value.append("RTP/AVP;multicast");
         break;
      }
      destination.ifPresent(d -> value.append(";destination=").append(d));
      interleavedChannels.ifPresent(c -> value.append(";interleaved=").append(c.getLeft()).append('-').append(c.getRight()));
      clientPorts.ifPresent(p -> value.append(";client_port=").append(p.getLeft()).append('-').append(p.getRight()));
      ports.ifPresent(p -> value.append(";port=").append(p.getLeft()).append('-').append(p.getRight()));
      return value.toString();
   }

   public static final class Builder
   {
      private TransportTypeEnum transportType;
      private Pair<Integer, Integer> interleavedChannels;
      private Pair<Integer, Integer> clientPorts;
      private Pair<Integer, Integer> ports;
      private String destination;

      private Builder()
      {
      }

      public Builder transportType(TransportTypeEnum transportType)
      {
         this.transportType = transportType;
         return this;
      }

      public Builder interleavedChannels(Pair<Integer, Integer> channels)
      {
         this.interleavedChannels = channels;
         return this;
      }

      public Builder clientPorts(Pair<Integer, Integer> clientPorts)
      {
         this.clientPorts = clientPorts;
         return this;
      }

      public Builder ports(Pair<Integer, Integer> ports)
      {
         this.ports = ports;
         return this;
      }

      public Builder destination(String destination)
      {
         this.destination = destination;
         return this;
      }

      public TransportParameters build()
      {
         return new TransportParameters(this);
      }
   }
}
