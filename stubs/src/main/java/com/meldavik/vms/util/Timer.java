// Stand-in for the maker's vms utility library (com.meldavik.vms.util), written from its callers.
package com.meldavik.vms.util;

import java.util.concurrent.TimeUnit;

/**
 * A countdown on the monotonic clock: it has expired once the given time has passed since it
 * was started or last reset.
 */
public final class Timer
{
   private final long durationNanos;
   private volatile long startedAt;

   private Timer(long duration, TimeUnit unit)
   {
      this.durationNanos = unit.toNanos(duration);
      this.startedAt = System.nanoTime();
   }

   public static Timer createStarted(long duration, TimeUnit unit)
   {
      return new Timer(duration, unit);
   }

   public boolean hasExpired()
   {
      return System.nanoTime() - startedAt >= durationNanos;
   }

   public void reset()
   {
      startedAt = System.nanoTime();
   }
}
