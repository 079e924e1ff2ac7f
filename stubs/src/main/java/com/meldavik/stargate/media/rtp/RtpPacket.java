// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.rtp), written from its callers.
package com.meldavik.stargate.media.rtp;

import io.netty.buffer.ByteBuf;

/**
 * An RTP packet (RFC 3550 section 5.1) read over a buffer: the header fields, the header
 * extension and the payload, as slices that share the buffer's bytes.
 */
public final class RtpPacket
{
   private static final int FIXED_HEADER_LENGTH = 12;

   private final boolean marker;
   private final int payloadType;
   private final int sequenceNumber;
   private final long timestamp;
   private final boolean extension;
   private final int extensionHeaderData;
   private final ByteBuf extensionData;
   private final ByteBuf data;

   private RtpPacket(boolean marker, int payloadType, int sequenceNumber, long timestamp, boolean extension,
                     int extensionHeaderData, ByteBuf extensionData, ByteBuf data)
   {
      this.marker = marker;
      this.payloadType = payloadType;
      this.sequenceNumber = sequenceNumber;
      this.timestamp = timestamp;
      this.extension = extension;
      this.extensionHeaderData = extensionHeaderData;
      this.extensionData = extensionData;
      this.data = data;
   }

   /**
    * Reads the packet from the readable bytes of the buffer, without moving its indexes.
    *
    * @throws IllegalArgumentException if the bytes are not an RTP version 2 packet
    */
   public static RtpPacket decode(ByteBuf buf)
   {
      int start = buf.readerIndex();
      int length = buf.readableBytes();
      if (length < FIXED_HEADER_LENGTH)
      {
         throw new IllegalArgumentException("RTP packet too short: " + length);
      }
      int first = buf.getUnsignedByte(start);
      if (first >> 6 != 2)
      {
         throw new IllegalArgumentException("Not an RTP version 2 packet");
      }
      boolean padding = (first & 0x20) != 0;
      boolean extension = (first & 0x10) != 0;
      int csrcCount = first & 0x0F;
      int second = buf.getUnsignedByte(start + 1);

      int offset = FIXED_HEADER_LENGTH + 4 * csrcCount;
      int extensionHeaderData = 0;
      ByteBuf extensionData = null;
      if (extension)
      {
         checkLength(offset + 4, length);
         extensionHeaderData = buf.getUnsignedShort(start + offset);
         int words = buf.getUnsignedShort(start + offset + 2);
         checkLength(offset + 4 + 4 * words, length);
         extensionData = buf.slice(start + offset + 4, 4 * words);
         offset += 4 + 4 * words;
      }
      int end = padding ? length - buf.getUnsignedByte(start + length - 1) : length;
      checkLength(offset, end);

      return new RtpPacket((second & 0x80) != 0,
                           second & 0x7F,
                           buf.getUnsignedShort(start + 2),
                           buf.getUnsignedInt(start + 4),
                           extension,
                           extensionHeaderData,
                           extensionData,
                           buf.slice(start + offset, end - offset));
   }

   private static void checkLength(int needed, int available)
   {
      if (needed > available)
      {
         throw new IllegalArgumentException("RTP packet truncated");
      }
   }

   public boolean marker()
   {
      return marker;
   }

   public int payloadType()
   {
      return payloadType;
   }

   public int sequenceNumber()
   {
      return sequenceNumber;
   }

   /**
    * @return the 32-bit RTP timestamp, unsigned
    */
   public long timestamp()
   {
      return timestamp;
   }

   public boolean hasExtension()
   {
      return extension;
   }

   /**
    * @return the 16-bit profile-defined field that opens the header extension
    */
   public int extensionHeaderData()
   {
      return extensionHeaderData;
   }

   /**
    * @return the header extension's data words, or null without an extension
    */
   public ByteBuf extensionData()
   {
      return extensionData;
   }

   /**
    * @return the payload, padding removed
    */
   public ByteBuf data()
   {
      return data;
   }
}
