// Stand-in for the maker's vms utility library (com.meldavik.vms.util.collections), written from its callers.
package com.meldavik.vms.util.collections;

import java.util.List;
import java.util.Optional;

public final class CollectionUtils
{
   private CollectionUtils()
   {
   }

   /**
    * @return the first element, empty for a null or empty list
    */
   public static <T> Optional<T> firstFrom(List<T> list)
   {
      return list == null || list.isEmpty() ? Optional.empty() : Optional.ofNullable(list.get(0));
   }
}
