// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.h264), written from its callers.
package com.meldavik.stargate.media.h264;

/**
 * The one-byte H.264 NAL unit header: forbidden bit, nal_ref_idc (2 bits) and type (5 bits).
 */
public final class NalUnitHeader
{
   private final byte header;

   public NalUnitHeader(byte header)
   {
      this.header = header;
   }

   public H264NalUnitType nalUnitType()
   {
      return H264NalUnitType.fromValue(header & 0x1F);
   }

   @Override
   public String toString()
   {
      return nalUnitType() + "/" + ((header >> 5) & 0x03);
   }
}
