// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.pipeline.reception), written from its callers.
package com.meldavik.stargate.media.pipeline.reception;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.util.Optional;

import org.joda.time.DateTime;

/**
 * Passes on only the buffers whose time reference lies within [start, end]; a buffer without a
 * time reference passes. Remembers whether it dropped any since the times were last set.
 */
public class TimeFilter extends AbstractTransform
{
   private volatile Optional<DateTime> start;
   private volatile Optional<DateTime> end;
   private volatile boolean discarded;

   public TimeFilter(Optional<DateTime> start, Optional<DateTime> end)
   {
      this.start = start;
      this.end = end;
   }

   public void setStartAndEndTimes(Optional<DateTime> start, Optional<DateTime> end)
   {
      this.start = start;
      this.end = end;
      this.discarded = false;
   }

   public boolean hasDiscarded()
   {
      return discarded;
   }

   @Override
   public boolean writeBuffer(WrappedBuffer buffer)
   {
      Optional<DateTime> time = buffer.getTimeReferenceOpt();
      if (time.isPresent() && (start.map(time.get()::isBefore).orElse(false) || end.map(time.get()::isAfter).orElse(false)))
      {
         discarded = true;
         return true;
      }
      return pushBuffer(buffer);
   }
}
