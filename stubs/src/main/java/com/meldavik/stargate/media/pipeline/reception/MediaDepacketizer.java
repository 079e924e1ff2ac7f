// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.pipeline.reception), written from its callers.
package com.meldavik.stargate.media.pipeline.reception;

import com.google.common.net.MediaType;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.h264.H264NalUnitType;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.RtpPacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns RTP packets into media frames. Video packets are gathered into frames: H.264 (RFC 6184:
 * single NAL unit, STAP-A and FU-A packets) becomes an Annex B byte stream with a start code before
 * each NAL unit; other video payloads are joined as they are. A frame ends where the frame start
 * detector says the next begins, and by default also at a packet with the marker bit. Audio comes
 * out a frame per packet, the payload as it is, except that MPEG-4 AAC (RFC 3640, AAC-hbr) comes
 * out an access unit per buffer. Each frame carries the time its clock tells for its first packet,
 * or without a clock the time reference of that packet.
 */
public final class MediaDepacketizer extends AbstractTransform
{
   private static final Logger LOG = LoggerFactory.getLogger(MediaDepacketizer.class);
   private static final byte[] START_CODE = {0, 0, 0, 1};

   /**
    * Tells whether a packet begins a new frame, given the packet before it.
    */
   @FunctionalInterface
   public interface FrameStartDetector
   {
      boolean isFrameStart(RtpPacket previous, RtpPacket current);
   }

   private final MediaType mediaType;
   private final FrameStartDetector frameStartDetector;
   private final boolean endOnMarker;
   private final RtpClock clock;
   private final List<WrappedBuffer> frame = new ArrayList<>();
   private RtpPacket previous;

   private MediaDepacketizer(Builder builder)
   {
      this.mediaType = builder.mediaType.withoutParameters();
      this.frameStartDetector = builder.frameStartDetector != null ? builder.frameStartDetector : timestampDemarcator();
      this.endOnMarker = builder.frameStartDetector == null;
      this.clock = builder.clock;
   }

   /**
    * A new frame begins where the RTP timestamp changes.
    */
   public static FrameStartDetector timestampDemarcator()
   {
      return (previous, current) -> previous.timestamp() != current.timestamp();
   }

   public static Transform getDepacketizerFor(MediaType mediaType)
   {
      return builder(mediaType).build();
   }

   public static Builder builder(MediaType mediaType)
   {
      return new Builder(mediaType);
   }

   @Override
   public synchronized boolean writeBuffer(WrappedBuffer buffer)
   {
      RtpPacket packet;
      try
      {
         packet = RtpPacket.decode(buffer.getBufferForRead());
      }
      catch (IllegalArgumentException e)
      {
         LOG.debug("Dropped a buffer that is no RTP packet", e);
         return true;
      }
      if (!mediaType.type().equals("video"))
      {
         return emitAudio(buffer, packet);
      }
      boolean accepted = true;
      if (!frame.isEmpty() && frameStartDetector.isFrameStart(previous, packet))
      {
         accepted = emitFrame();
      }
      frame.add(buffer);
      previous = packet;
      if (endOnMarker && packet.marker())
      {
         accepted &= emitFrame();
      }
      return accepted;
   }

   private boolean emitAudio(WrappedBuffer buffer, RtpPacket packet)
   {
      ByteBuf payload = packet.data();
      if (!mediaType.equals(MediaTypes.AAC))
      {
         return emit(Unpooled.copiedBuffer(payload), buffer);
      }
      // AU-headers-length in bits, then one 16-bit header per access unit: 13 bits of size and 3
      // of index.
      int start = payload.readerIndex();
      int headerCount = payload.getUnsignedShort(start) / 16;
      int offset = start + 2 + 2 * headerCount;
      boolean accepted = true;
      for (int i = 0; i < headerCount; i++)
      {
         int size = payload.getUnsignedShort(start + 2 + 2 * i) >> 3;
         if (offset + size > payload.writerIndex())
         {
            break;
         }
         accepted &= emit(Unpooled.copiedBuffer(payload.slice(offset, size)), buffer);
         offset += size;
      }
      return accepted;
   }

   private boolean emitFrame()
   {
      ByteBuf data = Unpooled.buffer();
      boolean fragmentOpen = false;
      for (WrappedBuffer part : frame)
      {
         ByteBuf payload = RtpPacket.decode(part.getBufferForRead()).data();
         if (mediaType.equals(MediaTypes.H264))
         {
            fragmentOpen = appendH264(payload, data, fragmentOpen);
         }
         else
         {
            data.writeBytes(payload);
         }
      }
      WrappedBuffer first = frame.get(0);
      frame.clear();
      return !data.isReadable() || emit(data, first);
   }

   /**
    * @return whether a fragmented NAL unit is still open after this payload
    */
   private static boolean appendH264(ByteBuf payload, ByteBuf out, boolean fragmentOpen)
   {
      int start = payload.readerIndex();
      int end = payload.writerIndex();
      if (start >= end)
      {
         return fragmentOpen;
      }
      int indicator = payload.getUnsignedByte(start);
      H264NalUnitType type = H264NalUnitType.fromValue(indicator);
      if (type == H264NalUnitType.StapA)
      {
         int position = start + 1;
         while (position + 2 <= end)
         {
            int size = payload.getUnsignedShort(position);
            position += 2;
            if (position + size > end)
            {
               break;
            }
            out.writeBytes(START_CODE).writeBytes(payload, position, size);
            position += size;
         }
         return false;
      }
      if (type == H264NalUnitType.FuA)
      {
         if (end - start < 2)
         {
            return fragmentOpen;
         }
         int header = payload.getUnsignedByte(start + 1);
         if ((header & 0x80) != 0)
         {
            // The start fragment: the NAL header is the indicator's F and NRI with the header's type.
            out.writeBytes(START_CODE).writeByte((indicator & 0xE0) | (header & 0x1F));
            fragmentOpen = true;
         }
         if (fragmentOpen)
         {
            out.writeBytes(payload, start + 2, end - start - 2);
         }
         return fragmentOpen && (header & 0x40) == 0;
      }
      int value = indicator & 0x1F;
      if (value >= 1 && value <= 23)
      {
         out.writeBytes(START_CODE).writeBytes(payload, start, end - start);
      }
      else
      {
         LOG.debug("Dropped H.264 payload of type {}", type);
      }
      return false;
   }

   private boolean emit(ByteBuf data, WrappedBuffer first)
   {
      WrappedBuffer out = new WrappedBuffer(data);
      out.setChannel(first.getChannel());
      out.setTimeReference(clock != null ? clock.timeOf(first).orElse(null) : first.getTimeReferenceOpt().orElse(null));
      return pushBuffer(out);
   }

   public static final class Builder
   {
      private final MediaType mediaType;
      private FrameStartDetector frameStartDetector;
      private RtpClock clock;

      private Builder(MediaType mediaType)
      {
         this.mediaType = Objects.requireNonNull(mediaType);
      }

      /**
       * Frames then end only where the detector sees a new one begin, not at marker bits.
       */
      public Builder withFrameStartDetector(FrameStartDetector detector)
      {
         this.frameStartDetector = detector;
         return this;
      }

      public Builder withClock(RtpClock clock)
      {
         this.clock = clock;
         return this;
      }

      public Transform build()
      {
         return new MediaDepacketizer(this);
      }
   }
}
