// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.pipeline.reception), written from its callers.
package com.meldavik.stargate.media.pipeline.reception;

import com.meldavik.stargate.media.pipeline.AbstractSource;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import io.netty.buffer.ByteBuf;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The source of what arrives on one receiving channel (a UDP port, an interleaved RTSP channel).
 * It delivers as soon as it is linked, each buffer stamped with its arrival time and channel
 * number, until it is stopped; what arrives meanwhile unlinked is dropped.
 */
public final class ChannelSource extends AbstractSource
{
   private static final Logger LOG = LoggerFactory.getLogger(ChannelSource.class);

   private final int channel;
   private volatile boolean stopped;

   public ChannelSource(int channel)
   {
      this.channel = channel;
   }

   @Override
   public void start()
   {
      stopped = false;
   }

   @Override
   public void stop()
   {
      stopped = true;
   }

   /**
    * @param data the received bytes, owned by this source from now on
    */
   public void deliver(ByteBuf data, DateTime arrival)
   {
      if (stopped || getLinkOut() == null)
      {
         return;
      }
      WrappedBuffer buffer = new WrappedBuffer(data);
      buffer.setTimeReference(arrival);
      buffer.setChannel((byte) channel);
      try
      {
         pushBuffer(buffer);
      }
      catch (RuntimeException e)
      {
         LOG.warn("Consumer of channel {} failed", channel, e);
      }
   }
}
