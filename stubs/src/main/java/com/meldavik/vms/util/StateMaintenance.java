// Stand-in for the maker's vms utility library (com.meldavik.vms.util), written from its callers.
package com.meldavik.vms.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Keeps a set of items built from configurations, keyed by id. {@link #update} compares the
 * wanted configurations with the last ones: new keys are added, keys whose configuration changed
 * are modified, keys no longer wanted are removed, each through the change handler.
 *
 * @param <K> the key
 * @param <V> the item built from a configuration
 * @param <C> the configuration
 */
public class StateMaintenance<K, V, C>
{
   /**
    * Builds, changes and disposes of the items.
    */
   public interface ChangeHandler<K, V, C>
   {
      V onAddition(C cfg, K id);

      /**
       * @return the item to keep for the key: the existing one, changed, or a new one
       */
      V onModify(V existing, C cfg);

      void onRemove(K key, V item);
   }

   private final ChangeHandler<K, V, C> handler;
   private final Map<K, V> items = new LinkedHashMap<>();
   private final Map<K, C> configs = new LinkedHashMap<>();

   public StateMaintenance(ChangeHandler<K, V, C> handler)
   {
      this.handler = handler;
   }

   public synchronized void update(Map<K, C> wanted)
   {
      List<K> gone = items.keySet().stream().filter(k -> !wanted.containsKey(k)).collect(Collectors.toList());
      gone.forEach(this::remove);
      wanted.forEach((key, cfg) -> {
         V existing = items.get(key);
         if (existing == null)
         {
            items.put(key, handler.onAddition(cfg, key));
         }
         else if (!cfg.equals(configs.get(key)))
         {
            items.put(key, handler.onModify(existing, cfg));
         }
         configs.put(key, cfg);
      });
   }

   /**
    * Removes every item.
    */
   public synchronized void clear()
   {
      List<K> keys = List.copyOf(items.keySet());
      keys.forEach(this::remove);
   }

   /**
    * @return the current items, in the order they were first added
    */
   public synchronized Stream<V> getItems()
   {
      return List.copyOf(items.values()).stream();
   }

   private void remove(K key)
   {
      V item = items.remove(key);
      configs.remove(key);
      handler.onRemove(key, item);
   }
}
