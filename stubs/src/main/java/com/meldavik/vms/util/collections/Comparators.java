// Stand-in for the maker's vms utility library (com.meldavik.vms.util.collections), written from its callers.
package com.meldavik.vms.util.collections;

import java.util.Comparator;
import java.util.function.Function;

public final class Comparators
{
   private Comparators()
   {
   }

   /**
    * @return a comparator by the natural order of one field; elements whose field is null come last
    */
   public static <T, U extends Comparable<? super U>> Comparator<T> forField(Function<T, U> field)
   {
      return Comparator.comparing(field, Comparator.nullsLast(Comparator.naturalOrder()));
   }
}
