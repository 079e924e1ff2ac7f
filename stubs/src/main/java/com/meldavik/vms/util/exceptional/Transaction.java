// Stand-in for the maker's vms utility library (com.meldavik.vms.util.exceptional), written from its callers.
package com.meldavik.vms.util.exceptional;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Undo actions for a series of steps: unless {@link #end()} is called before the transaction is
 * closed, closing runs the registered rollback actions, the last registered first. What they throw
 * is thrown from {@link #close()} after all have run.
 *
 * @param <E> the checked exception rollback actions may throw
 */
public final class Transaction<E extends Exception> implements AutoCloseable
{
   @FunctionalInterface
   public interface RollbackAction<E extends Exception>
   {
      void run() throws E;
   }

   private final Class<E> exceptionType;
   private final Deque<RollbackAction<? extends E>> rollbackActions = new ArrayDeque<>();
   private boolean ended;

   private Transaction(Class<E> exceptionType)
   {
      this.exceptionType = exceptionType;
   }

   public static Transaction<RuntimeException> begin()
   {
      return new Transaction<>(RuntimeException.class);
   }

   public static <E extends Exception> Transaction<E> begin(Class<E> exceptionType)
   {
      return new Transaction<>(exceptionType);
   }

   public void registerRollbackAction(RollbackAction<? extends E> action)
   {
      rollbackActions.push(action);
   }

   /**
    * Commits: closing no longer rolls back.
    */
   public void end()
   {
      ended = true;
   }

   @Override
   public void close() throws E
   {
      if (ended)
      {
         return;
      }
      ended = true;
      Exception first = null;
      while (!rollbackActions.isEmpty())
      {
         try
         {
            rollbackActions.pop().run();
         }
         catch (Exception e)
         {
            if (first == null)
            {
               first = e;
            }
            else
            {
               first.addSuppressed(e);
            }
         }
      }
      if (first == null)
      {
         return;
      }
      if (first instanceof RuntimeException)
      {
         throw (RuntimeException) first;
      }
      if (exceptionType.isInstance(first))
      {
         throw exceptionType.cast(first);
      }
      throw new IllegalStateException("Rollback failed", first);
   }
}
