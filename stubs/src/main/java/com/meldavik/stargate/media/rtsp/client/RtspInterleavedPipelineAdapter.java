// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.rtsp.client), written from its callers.
package com.meldavik.stargate.media.rtsp.client;

import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.reception.ChannelSource;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;

/**
 * Hands the $-framed blocks that arrive on an RTSP connection (RFC 2326 section 10.12) to one
 * pipeline source per interleaved channel.
 */
public class RtspInterleavedPipelineAdapter
{
   private final Map<Integer, ChannelSource> channels = new ConcurrentHashMap<>();

   public Source getChannelAdapter(int channel)
   {
      return channels.computeIfAbsent(channel, ChannelSource::new);
   }

   /**
    * Blocks for channels nobody asked for are dropped.
    */
   void deliver(int channel, byte[] data, DateTime arrival)
   {
      ChannelSource source = channels.get(channel);
      if (source != null)
      {
         source.deliver(Unpooled.wrappedBuffer(data), arrival);
      }
   }
}
