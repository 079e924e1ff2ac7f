// Stand-in for the maker's vms utility library (com.meldavik.vms.util.debug), written from its callers.
package com.meldavik.vms.util.debug;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Named diagnostic values a component keeps about itself, for whoever inspects it.
 */
public class DiagnosticContext
{
   private final String name;
   private final String id;
   private final Map<String, Object> values = new ConcurrentSkipListMap<>();

   public DiagnosticContext(String name, String id)
   {
      this.name = name;
      this.id = id;
   }

   public void put(String key, Object value)
   {
      if (value == null)
      {
         values.remove(key);
      }
      else
      {
         values.put(key, value);
      }
   }

   @Override
   public String toString()
   {
      return name + "[" + id + "]" + values;
   }
}
