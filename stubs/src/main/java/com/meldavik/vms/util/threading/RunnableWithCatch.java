// Stand-in for the maker's vms utility library (com.meldavik.vms.util.threading), written from its callers.
package com.meldavik.vms.util.threading;

import org.slf4j.LoggerFactory;

/**
 * A Runnable for repeated jobs: an exception thrown by {@link #runWithCatch()} is logged and
 * swallowed, so that a scheduled executor keeps running the job.
 */
@FunctionalInterface
public interface RunnableWithCatch extends Runnable
{
   void runWithCatch() throws Exception;

   @Override
   default void run()
   {
      try
      {
         runWithCatch();
      }
      catch (Exception e)
      {
         LoggerFactory.getLogger(getClass()).warn("Job {} failed", this, e);
      }
   }
}
