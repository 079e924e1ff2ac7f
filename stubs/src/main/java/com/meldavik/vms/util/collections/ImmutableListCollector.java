// Stand-in for the maker's vms utility library (com.meldavik.vms.util.collections), written from its callers.
package com.meldavik.vms.util.collections;

import com.google.common.collect.ImmutableList;

import java.util.stream.Collector;

public final class ImmutableListCollector
{
   private ImmutableListCollector()
   {
   }

   /**
    * Collects a stream into an ImmutableList in encounter order.
    */
   public static <T> Collector<T, ?, ImmutableList<T>> create()
   {
      return ImmutableList.toImmutableList();
   }
}
