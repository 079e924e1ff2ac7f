// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.h264), written from its callers.
package com.meldavik.stargate.media.h264;

/**
 * The H.264 NAL unit types (ITU-T H.264 table 7-1), with the aggregation and fragmentation unit
 * types of the RTP payload format (RFC 6184).
 */
public enum H264NalUnitType
{
   Unspecified(0),
   CodedSliceNonIdr(1),
   CodedSliceDataPartitionA(2),
   CodedSliceDataPartitionB(3),
   CodedSliceDataPartitionC(4),
   CodedSliceIdr(5),
   SupplementalEnhancementInfo(6),
   SequenceParameterSet(7),
   PictureParameterSet(8),
   AccessUnitDelimiter(9),
   EndOfSequence(10),
   EndOfStream(11),
   FillerData(12),
   SequenceParameterSetExtension(13),
   PrefixNalUnit(14),
   SubsetSequenceParameterSet(15),
   Reserved(-1),
   CodedSliceAuxiliary(19),
   CodedSliceExtension(20),
   StapA(24),
   StapB(25),
   Mtap16(26),
   Mtap24(27),
   FuA(28),
   FuB(29);

   private static final H264NalUnitType[] BY_VALUE = new H264NalUnitType[32];

   static
   {
      for (int i = 0; i < BY_VALUE.length; i++)
      {
         BY_VALUE[i] = Reserved;
      }
      for (H264NalUnitType type : values())
      {
         if (type.value >= 0)
         {
            BY_VALUE[type.value] = type;
         }
      }
      BY_VALUE[30] = Unspecified;
      BY_VALUE[31] = Unspecified;
   }

   private final int value;

   H264NalUnitType(int value)
   {
      this.value = value;
   }

   /**
    * @param value the five type bits of a NAL unit header
    */
   public static H264NalUnitType fromValue(int value)
   {
      return BY_VALUE[value & 0x1F];
   }
}
