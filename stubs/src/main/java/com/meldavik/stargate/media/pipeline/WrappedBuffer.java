// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.pipeline), written from its callers.
package com.meldavik.stargate.media.pipeline;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Optional;

import org.joda.time.DateTime;

/**
 * A media buffer travelling through a pipeline: the bytes, the wall-clock time they belong to (if
 * known), the channel (track) they came on and, for buffers read from a file, their media time.
 */
public class WrappedBuffer
{
   private final ByteBuf buffer;
   private DateTime timeReference;
   private byte channel;
   private long mediaTimeMicros;

   public WrappedBuffer(ByteBuf buffer)
   {
      this.buffer = buffer;
   }

   public static WrappedBuffer allocateBuffer(int initialCapacity)
   {
      return new WrappedBuffer(Unpooled.buffer(initialCapacity));
   }

   /**
    * @return a view of the readable bytes with its own reader index, so every call reads from the
    *         start and reading never consumes this buffer
    */
   public ByteBuf getBufferForRead()
   {
      return buffer.duplicate();
   }

   /**
    * @return the buffer itself, to write into
    */
   public ByteBuf getBufferForWrite()
   {
      return buffer;
   }

   public Optional<DateTime> getTimeReferenceOpt()
   {
      return Optional.ofNullable(timeReference);
   }

   public void setTimeReference(DateTime timeReference)
   {
      this.timeReference = timeReference;
   }

   public byte getChannel()
   {
      return channel;
   }

   public void setChannel(byte channel)
   {
      this.channel = channel;
   }

   /**
    * @return the presentation time in the media, in microseconds from the start of the stream
    */
   public long getMediaTimeMicros()
   {
      return mediaTimeMicros;
   }

   public void setMediaTimeMicros(long mediaTimeMicros)
   {
      this.mediaTimeMicros = mediaTimeMicros;
   }

   /**
    * @return a second buffer over the same bytes, with the same time and channel, that can be
    *         re-timed or re-channelled on its own
    */
   public WrappedBuffer copyView()
   {
      WrappedBuffer view = new WrappedBuffer(buffer.duplicate());
      view.timeReference = timeReference;
      view.channel = channel;
      view.mediaTimeMicros = mediaTimeMicros;
      return view;
   }
}
