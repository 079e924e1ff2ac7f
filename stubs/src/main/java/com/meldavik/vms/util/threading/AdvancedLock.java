// Stand-in for the maker's vms utility library (com.meldavik.vms.util.threading), written from its callers.
package com.meldavik.vms.util.threading;

import com.meldavik.vms.util.Resource;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A reentrant lock taken with a time limit and released by closing what {@link #tryLock} returns,
 * so it fits try-with-resources. Failing to get the lock in time throws instead of returning
 * false. Once destroyed, the lock refuses every later attempt at once.
 */
public class AdvancedLock
{
   private final ReentrantLock lock = new ReentrantLock();
   private volatile boolean destroyed;

   /**
    * @throws IllegalStateException if the lock was not acquired in time, or is destroyed
    */
   public Resource tryLock(long timeout, TimeUnit unit)
   {
      if (destroyed)
      {
         throw new IllegalStateException("Lock is destroyed");
      }
      try
      {
         if (!lock.tryLock(timeout, unit))
         {
            throw new IllegalStateException(String.format("Lock not acquired within %d %s", timeout, unit));
         }
      }
      catch (InterruptedException e)
      {
         Thread.currentThread().interrupt();
         throw new IllegalStateException("Interrupted while waiting for lock", e);
      }
      return lock::unlock;
   }

   /**
    * Makes every later {@link #tryLock} fail; holders keep the lock until they release it.
    */
   public void destroy()
   {
      destroyed = true;
   }
}
