// Stand-in for the maker's vms utility library (com.meldavik.vms.util.serialization), written from its callers.
package com.meldavik.vms.util.serialization;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;

/**
 * Looks up the constants of an enum by name.
 */
public class EnumUtil<E extends Enum<E>>
{
   private final ImmutableMap<String, E> byName;

   public EnumUtil(E[] values)
   {
      this.byName = Arrays.stream(values).collect(ImmutableMap.toImmutableMap(Enum::name, Function.identity()));
   }

   /**
    * @return the constant of exactly this name, empty if there is none
    */
   public Optional<E> fromName(String name)
   {
      return Optional.ofNullable(byName.get(name));
   }
}
