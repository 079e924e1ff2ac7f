// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.rtp), written from its callers.
package com.meldavik.stargate.media.rtp;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The sender information of an RTCP sender report (RFC 3550 section 6.4.1): the sender's wall
 * clock (NTP) time and the RTP timestamp of the same instant.
 */
public final class RtcpSenderReport
{
   private static final int SENDER_REPORT = 200;
   /** Seconds from the NTP epoch (1900) to the Unix epoch (1970). */
   private static final long NTP_TO_UNIX_SECONDS = 2_208_988_800L;

   private final DateTime ntpTime;
   private final long rtpTimestamp;

   private RtcpSenderReport(DateTime ntpTime, long rtpTimestamp)
   {
      this.ntpTime = ntpTime;
      this.rtpTimestamp = rtpTimestamp;
   }

   /**
    * Reads the sender reports of a compound RTCP packet; other packet types are skipped.
    */
   public static List<RtcpSenderReport> decodeAll(ByteBuf compound)
   {
      List<RtcpSenderReport> reports = new ArrayList<>();
      int offset = compound.readerIndex();
      int end = compound.writerIndex();
      while (offset + 4 <= end)
      {
         if (compound.getUnsignedByte(offset) >> 6 != 2)
         {
            break;
         }
         int type = compound.getUnsignedByte(offset + 1);
         int length = 4 * (compound.getUnsignedShort(offset + 2) + 1);
         if (offset + length > end)
         {
            break;
         }
         if (type == SENDER_REPORT && length >= 28)
         {
            reports.add(new RtcpSenderReport(fromNtp(compound.getUnsignedInt(offset + 8), compound.getUnsignedInt(offset + 12)),
                                             compound.getUnsignedInt(offset + 16)));
         }
         offset += length;
      }
      return reports;
   }

   /**
    * @return the time of a 64-bit NTP timestamp given as its seconds and fraction words
    */
   static DateTime fromNtp(long seconds, long fraction)
   {
      return new DateTime((seconds - NTP_TO_UNIX_SECONDS) * 1000 + (fraction * 1000 >>> 32), DateTimeZone.UTC);
   }

   public DateTime ntpTime()
   {
      return ntpTime;
   }

   /**
    * @return the 32-bit RTP timestamp, unsigned
    */
   public long rtpTimestamp()
   {
      return rtpTimestamp;
   }
}
