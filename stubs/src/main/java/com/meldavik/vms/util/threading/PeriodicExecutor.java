// Stand-in for the maker's vms utility library (com.meldavik.vms.util.threading), written from its callers.
package com.meldavik.vms.util.threading;

import com.google.common.util.concurrent.AbstractScheduledService;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service that calls {@link #onInterval()} once each period, the first time one period after it
 * starts. A failing call is logged and the next one still runs.
 */
public abstract class PeriodicExecutor extends AbstractScheduledService
{
   private static final Logger LOG = LoggerFactory.getLogger(PeriodicExecutor.class);

   private final long period;
   private final TimeUnit unit;

   protected PeriodicExecutor(long period, TimeUnit unit)
   {
      this.period = period;
      this.unit = unit;
   }

   protected abstract void onInterval();

   @Override
   protected final void runOneIteration()
   {
      try
      {
         onInterval();
      }
      catch (RuntimeException e)
      {
         LOG.warn("{} failed", getClass().getName(), e);
      }
   }

   @Override
   protected Scheduler scheduler()
   {
      return Scheduler.newFixedDelaySchedule(period, period, unit);
   }
}
