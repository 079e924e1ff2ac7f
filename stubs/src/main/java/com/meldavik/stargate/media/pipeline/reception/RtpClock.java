// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.pipeline.reception), written from its callers.
package com.meldavik.stargate.media.pipeline.reception;

import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.util.Optional;

import org.joda.time.DateTime;

/**
 * Tells the wall-clock time of RTP packets, each clock its own way (RTP timestamps and sender
 * reports of a live stream, a replay header, data the camera adds).
 */
public interface RtpClock
{
   /**
    * @param rtpBuffer one RTP packet; its time reference, if set, is the time it arrived
    * @return the time the packet's media belongs to, empty if it cannot be told
    */
   Optional<DateTime> timeOf(WrappedBuffer rtpBuffer);
}
