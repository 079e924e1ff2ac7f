// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.rtp), written from its callers.
package com.meldavik.stargate.media.rtp;

import io.netty.buffer.ByteBuf;

import org.joda.time.DateTime;

/**
 * The RTP header extension of ONVIF replay (extension id 0xABAC, ONVIF streaming specification
 * section 6.3): the recording's NTP time of the packet, then the C, E, D and T flags.
 */
public final class OnvifPlaybackRtpHeader
{
   private final DateTime time;
   private final int flags;

   private OnvifPlaybackRtpHeader(DateTime time, int flags)
   {
      this.time = time;
      this.flags = flags;
   }

   /**
    * @param extensionData the extension's data words, as {@link RtpPacket#extensionData()} gives them
    */
   public static OnvifPlaybackRtpHeader decode(ByteBuf extensionData)
   {
      int start = extensionData.readerIndex();
      if (extensionData.readableBytes() < 12)
      {
         throw new IllegalArgumentException("ONVIF replay extension too short");
      }
      return new OnvifPlaybackRtpHeader(RtcpSenderReport.fromNtp(extensionData.getUnsignedInt(start), extensionData.getUnsignedInt(start + 4)),
                                        extensionData.getUnsignedByte(start + 8));
   }

   public DateTime getTime()
   {
      return time;
   }

   /**
    * @return whether this is the last packet of a contiguous section of the recording
    */
   public boolean isEBitSet()
   {
      return (flags & 0x40) != 0;
   }
}
