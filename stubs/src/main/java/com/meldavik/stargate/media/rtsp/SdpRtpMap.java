// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.rtsp), written from its callers.
package com.meldavik.stargate.media.rtsp;

import com.google.common.base.MoreObjects;

import java.util.Optional;

/**
 * An SDP rtpmap: {@code <payload type> <encoding name>/<clock rate>[/<encoding parameters>]}
 * (RFC 4566 section 6). For audio the encoding parameters are the channel count.
 */
public final class SdpRtpMap
{
   private final byte payloadType;
   private final String encodingName;
   private final int clockRate;
   private final String formatParameters;

   public SdpRtpMap(byte payloadType, String encodingName, int clockRate, String formatParameters)
   {
      this.payloadType = payloadType;
      this.encodingName = encodingName;
      this.clockRate = clockRate;
      this.formatParameters = formatParameters;
   }

   /**
    * Reads the value of an rtpmap attribute, such as {@code 96 H264/90000} or
    * {@code 97 L16/16000/2}.
    *
    * @return empty if the value is not of that form
    */
   public static Optional<SdpRtpMap> parse(String value)
   {
      String[] typeAndEncoding = value.trim().split("\\s+", 2);
      if (typeAndEncoding.length != 2)
      {
         return Optional.empty();
      }
      String[] parts = typeAndEncoding[1].split("/", 3);
      try
      {
         return Optional.of(new SdpRtpMap((byte) Integer.parseInt(typeAndEncoding[0]),
                                          parts[0],
                                          parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0,
                                          parts.length > 2 ? parts[2].trim() : ""));
      }
      catch (NumberFormatException e)
      {
         return Optional.empty();
      }
   }

   public byte getPayloadTypeByte()
   {
      return payloadType;
   }

   public String getEncodingName()
   {
      return encodingName;
   }

   public int getClockRate()
   {
      return clockRate;
   }

   /**
    * @return the encoding parameters, "" if there are none
    */
   public String getFormatParameters()
   {
      return formatParameters;
   }

   @Override
   public String toString()
   {
      return MoreObjects.toStringHelper(this)
                        .add("payloadType", payloadType)
                        .add("encoding", encodingName)
                        .add("clockRate", clockRate)
                        .add("parameters", formatParameters)
                        .toString();
   }
}
