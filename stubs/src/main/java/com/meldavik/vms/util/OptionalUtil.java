// Stand-in for the maker's vms utility library (com.meldavik.vms.util), written from its callers.
package com.meldavik.vms.util;

import java.util.Optional;

public final class OptionalUtil
{
   private OptionalUtil()
   {
   }

   /**
    * @return first if it holds a value, else fallback
    */
   public static <T> Optional<T> or(Optional<T> first, Optional<T> fallback)
   {
      return first.isPresent() ? first : fallback;
   }
}
