// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.pipeline.reception), written from its callers.
package com.meldavik.stargate.media.pipeline.reception;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Passes each buffer on at the wall-clock moment its media time says, so that a stream read as
 * fast as a file allows plays in real time, and stamps it with that moment as its time reference.
 * The first buffer fixes the relation of media time to wall-clock time; it is fixed anew when the
 * media time goes back or when the stream falls more than a second behind.
 */
public class RateController extends AbstractTransform
{
   private static final long MAX_LAG_NANOS = TimeUnit.SECONDS.toNanos(1);

   private boolean anchored;
   private long anchorNanos;
   private long anchorMillis;
   private long anchorMediaMicros;
   private long lastMediaMicros;

   @Override
   public synchronized boolean writeBuffer(WrappedBuffer buffer)
   {
      long media = buffer.getMediaTimeMicros();
      if (!anchored || media < lastMediaMicros)
      {
         anchor(media);
      }
      lastMediaMicros = media;
      long wait = anchorNanos + TimeUnit.MICROSECONDS.toNanos(media - anchorMediaMicros) - System.nanoTime();
      if (wait > 0)
      {
         try
         {
            TimeUnit.NANOSECONDS.sleep(wait);
         }
         catch (InterruptedException e)
         {
            Thread.currentThread().interrupt();
            return false;
         }
      }
      else if (-wait > MAX_LAG_NANOS)
      {
         anchor(media);
      }
      buffer.setTimeReference(new DateTime(anchorMillis + (media - anchorMediaMicros) / 1000, DateTimeZone.UTC));
      return pushBuffer(buffer);
   }

   private void anchor(long media)
   {
      anchored = true;
      anchorNanos = System.nanoTime();
      anchorMillis = System.currentTimeMillis();
      anchorMediaMicros = media;
   }
}
