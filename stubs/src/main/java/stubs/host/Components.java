// Stand-in for the host's OSGi Declarative Services runtime: activates components as DS would.
package stubs.host;

import com.google.common.base.Defaults;
import com.google.common.collect.ImmutableMap;
import com.google.common.primitives.Primitives;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Activates components the way DS does, from what its component description would name: the
 * caller binds the references, then this calls the activate method with the configuration, and on
 * the way out the deactivate methods, the last activated first. (The DS annotations are not kept
 * at run time, so the methods are named here.)
 */
public class Components
{
   private static final Logger LOG = LoggerFactory.getLogger(Components.class);

   private final Deque<Runnable> deactivations = new ArrayDeque<>();

   /**
    * Calls the component's activate method; each parameter that is an annotation type gets the
    * configuration as that type, a Map gets it as it is. The deactivate method gets the same.
    *
    * @param deactivate the name of the method to call in {@link #deactivateAll()}, or null
    */
   public <T> T activate(T component, String activate, String deactivate, Map<String, String> config) throws ReflectiveOperationException
   {
      Method method = method(component, activate);
      method.invoke(component, arguments(method, config));
      if (deactivate != null)
      {
         Method stop = method(component, deactivate);
         deactivations.push(() -> {
            try
            {
               stop.invoke(component, arguments(stop, config));
            }
            catch (ReflectiveOperationException | RuntimeException e)
            {
               LOG.warn("Deactivating {} failed", component, e);
            }
         });
      }
      return component;
   }

   public void deactivateAll()
   {
      while (!deactivations.isEmpty())
      {
         deactivations.pop().run();
      }
   }

   /**
    * A component property type as DS builds it: each element reads the property of its name,
    * converted to the element's type, else its default, else the type's default.
    */
   public static <A> A configuration(Class<A> type, Map<String, String> config)
   {
      return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
         if (method.getDeclaringClass() != type)
         {
            return method.invoke(config, args);
         }
         String value = config.get(method.getName());
         Class<?> result = method.getReturnType();
         if (value == null)
         {
            return method.getDefaultValue() != null ? method.getDefaultValue() : Defaults.defaultValue(result);
         }
         return result == String.class ? value : Primitives.wrap(result).getMethod("valueOf", String.class).invoke(null, value.trim());
      }));
   }

   /**
    * The arguments DS gives an activate or deactivate method: the configuration as each
    * parameter's type.
    */
   private static Object[] arguments(Method method, Map<String, String> config)
   {
      return Arrays.stream(method.getParameterTypes())
            .map(type -> type.isAnnotation() ? configuration(type, config) : ImmutableMap.copyOf(config)).toArray();
   }

   /**
    * The method of that name DS can call: each parameter a configuration (an annotation type or a
    * Map); an overload taking anything else is no activate or deactivate method.
    */
   private static Method method(Object component, String name) throws NoSuchMethodException
   {
      for (Method method : component.getClass().getDeclaredMethods())
      {
         if (method.getName().equals(name)
               && Arrays.stream(method.getParameterTypes()).allMatch(type -> type.isAnnotation() || type == Map.class))
         {
            method.setAccessible(true);
            return method;
         }
      }
      throw new NoSuchMethodException(component.getClass().getName() + "." + name);
   }
}
