// Stand-in for the maker's vms utility library (com.meldavik.vms.util.threading), written from its callers.
package com.meldavik.vms.util.threading;

import com.google.common.util.concurrent.AbstractExecutionThreadService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service with a thread of its own that calls {@link #runOneIteration()} over and over until it
 * is stopped. A failing iteration is logged and the loop goes on.
 */
public abstract class LoopingThreadService extends AbstractExecutionThreadService
{
   private static final Logger LOG = LoggerFactory.getLogger(LoopingThreadService.class);

   protected abstract void runOneIteration() throws Exception;

   @Override
   protected final void run()
   {
      while (isRunning())
      {
         try
         {
            runOneIteration();
         }
         catch (InterruptedException e)
         {
            Thread.currentThread().interrupt();
            return;
         }
         catch (Exception e)
         {
            LOG.warn("{} iteration failed", getClass().getName(), e);
         }
      }
   }
}
