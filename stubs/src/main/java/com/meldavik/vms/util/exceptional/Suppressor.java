// Stand-in for the maker's vms utility library (com.meldavik.vms.util.exceptional), written from its callers.
package com.meldavik.vms.util.exceptional;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import org.slf4j.LoggerFactory;

/**
 * Runs a series of actions, each even if an earlier one threw. What was thrown is collected, and
 * {@link #finish()} rethrows it afterwards; {@link #suppress()} only logs it.
 */
public final class Suppressor
{
   @FunctionalInterface
   public interface Action
   {
      void run() throws Exception;
   }

   @FunctionalInterface
   public interface ElementAction<T>
   {
      void accept(T element) throws Exception;
   }

   private final List<Exception> thrown = new ArrayList<>();

   private Suppressor()
   {
   }

   public static Suppressor start()
   {
      return new Suppressor();
   }

   public Suppressor doSuppressed(Action action)
   {
      try
      {
         action.run();
      }
      catch (Exception e)
      {
         thrown.add(e);
      }
      return this;
   }

   public Suppressor conditionallyDoSuppressed(boolean condition, Action action)
   {
      return condition ? doSuppressed(action) : this;
   }

   public <T> Suppressor doSuppressedForEach(Iterable<? extends T> elements, ElementAction<? super T> action)
   {
      for (T element : elements)
      {
         doSuppressed(() -> action.accept(element));
      }
      return this;
   }

   public <T> Suppressor doSuppressedForEach(Stream<? extends T> elements, ElementAction<? super T> action)
   {
      elements.forEach(element -> doSuppressed(() -> action.accept(element)));
      return this;
   }

   /**
    * Rethrows the first exception collected, with the others added as suppressed. A checked one is
    * wrapped in a RuntimeException.
    */
   public void finish()
   {
      if (thrown.isEmpty())
      {
         return;
      }
      Exception first = thrown.get(0);
      thrown.subList(1, thrown.size()).forEach(first::addSuppressed);
      if (first instanceof RuntimeException)
      {
         throw (RuntimeException) first;
      }
      throw new RuntimeException(first);
   }

   /**
    * Hands every exception collected to the given log method instead of throwing.
    */
   public void suppress(BiConsumer<String, Throwable> log)
   {
      thrown.forEach(e -> log.accept("Suppressed exception", e));
   }

   public void suppress()
   {
      suppress(LoggerFactory.getLogger(Suppressor.class)::warn);
   }
}
