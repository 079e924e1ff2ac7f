// Stand-in for the maker's vms utility library (com.meldavik.vms.util), written from its callers.
package com.meldavik.vms.util;

import java.util.concurrent.TimeUnit;

/**
 * Sleeping without a checked exception: an interrupt ends the sleep early and stays set on the
 * thread.
 */
public final class SleepUtil
{
   private SleepUtil()
   {
   }

   public static void sleepForMillis(long millis)
   {
      try
      {
         TimeUnit.MILLISECONDS.sleep(millis);
      }
      catch (InterruptedException e)
      {
         Thread.currentThread().interrupt();
      }
   }
}
