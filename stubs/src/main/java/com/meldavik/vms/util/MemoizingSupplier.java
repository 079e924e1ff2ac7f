// Stand-in for the maker's vms utility library (com.meldavik.vms.util), written from its callers.
package com.meldavik.vms.util;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Keeps what a supplier gave for a while: {@link #get()} asks the supplier again only once the
 * value is older than the given time or was invalidated. A failure is not kept.
 */
public class MemoizingSupplier<T> implements Supplier<T>
{
   private final Supplier<T> delegate;
   private final long durationNanos;
   private T value;
   private long expiresAt;
   private boolean valid;

   public MemoizingSupplier(Supplier<T> delegate, long duration, TimeUnit unit)
   {
      this.delegate = delegate;
      this.durationNanos = unit.toNanos(duration);
   }

   /**
    * A checked exception of the callable is thrown wrapped in an IllegalStateException.
    */
   public static <T> MemoizingSupplier<T> fromCallable(Callable<T> callable, long duration, TimeUnit unit)
   {
      return new MemoizingSupplier<>(() -> {
         try
         {
            return callable.call();
         }
         catch (RuntimeException e)
         {
            throw e;
         }
         catch (Exception e)
         {
            throw new IllegalStateException(e);
         }
      }, duration, unit);
   }

   @Override
   public synchronized T get()
   {
      long now = System.nanoTime();
      if (!valid || now - expiresAt >= 0)
      {
         value = delegate.get();
         expiresAt = now + durationNanos;
         valid = true;
      }
      return value;
   }

   public synchronized void invalidate()
   {
      valid = false;
      value = null;
   }
}
