// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.pipeline.reception), written from its callers.
package com.meldavik.stargate.media.pipeline.reception;

import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.OnvifPlaybackRtpHeader;
import com.meldavik.stargate.media.rtp.RtpPacket;

import java.util.Optional;

import org.joda.time.DateTime;

/**
 * The clock of a replayed recording: each packet's time is the recording time of the ONVIF replay
 * header extension (0xABAC) it carries; a packet without one belongs to the time last told.
 */
public class PlaybackRtpClock implements RtpClock
{
   private static final int ONVIF_REPLAY_EXTENSION = 0xABAC;

   private DateTime lastTime;

   @Override
   public synchronized Optional<DateTime> timeOf(WrappedBuffer rtpBuffer)
   {
      RtpPacket packet = RtpPacket.decode(rtpBuffer.getBufferForRead().slice());
      if (packet.hasExtension() && packet.extensionHeaderData() == ONVIF_REPLAY_EXTENSION)
      {
         lastTime = OnvifPlaybackRtpHeader.decode(packet.extensionData()).getTime();
      }
      return Optional.ofNullable(lastTime);
   }
}
