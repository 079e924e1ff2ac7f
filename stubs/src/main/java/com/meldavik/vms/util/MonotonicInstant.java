// Stand-in for the maker's vms utility library (com.meldavik.vms.util), written from its callers.
package com.meldavik.vms.util;

import org.joda.time.Duration;

/**
 * A point on the monotonic clock (System.nanoTime): it never jumps when the wall clock is set, so
 * it measures intervals and deadlines. Only instants of one JVM run compare meaningfully.
 */
public final class MonotonicInstant implements Comparable<MonotonicInstant>
{
   private final long nanos;

   private MonotonicInstant(long nanos)
   {
      this.nanos = nanos;
   }

   public static MonotonicInstant now()
   {
      return new MonotonicInstant(System.nanoTime());
   }

   public MonotonicInstant plus(Duration duration)
   {
      return new MonotonicInstant(nanos + duration.getMillis() * 1_000_000L);
   }

   public MonotonicInstant minus(Duration duration)
   {
      return new MonotonicInstant(nanos - duration.getMillis() * 1_000_000L);
   }

   public boolean isBefore(MonotonicInstant other)
   {
      return compareTo(other) < 0;
   }

   /**
    * @return the time from the given earlier instant to this one
    */
   public Duration since(MonotonicInstant earlier)
   {
      return Duration.millis((nanos - earlier.nanos) / 1_000_000L);
   }

   @Override
   public int compareTo(MonotonicInstant other)
   {
      // Compared by difference, as System.nanoTime values may wrap.
      return Long.signum(nanos - other.nanos);
   }

   @Override
   public boolean equals(Object other)
   {
      return other instanceof MonotonicInstant && ((MonotonicInstant) other).nanos == nanos;
   }

   @Override
   public int hashCode()
   {
      return Long.hashCode(nanos);
   }
}
