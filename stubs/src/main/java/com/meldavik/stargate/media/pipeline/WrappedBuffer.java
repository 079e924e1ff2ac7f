// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.pipeline), written from its callers.
package com.meldavik.stargate.media.pipeline;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Optional;

import org.joda.time.DateTime;

/**
 * A media buffer travelling through a pipeline: the bytes, the wall-clock time they belong to (if
 * known) and the channel (track) they came on.
 */
public class WrappedBuffer
{
   private final ByteBuf buffer;
   private DateTime timeReference;
   private byte channel;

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
    * @return a second buffer over the same bytes, with the same time and channel, that can be
    *         re-timed or re-channelled on its own
    */
   public WrappedBuffer copyView()
   {
      WrappedBuffer view = new WrappedBuffer(buffer.duplicate());
      view.timeReference = timeReference;
      view.channel = channel;
      return view;
   }
}
