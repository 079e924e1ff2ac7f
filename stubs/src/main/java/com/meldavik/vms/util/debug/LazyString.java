// Stand-in for the maker's vms utility library (com.meldavik.vms.util.debug), written from its callers.
package com.meldavik.vms.util.debug;

import java.util.function.Supplier;

/**
 * A log argument whose text is made only when it is printed.
 */
public final class LazyString
{
   private final Supplier<String> supplier;

   private LazyString(Supplier<String> supplier)
   {
      this.supplier = supplier;
   }

   public static LazyString of(Supplier<String> supplier)
   {
      return new LazyString(supplier);
   }

   @Override
   public String toString()
   {
      return supplier.get();
   }
}
