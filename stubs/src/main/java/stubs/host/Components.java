// Stand-in for the host's OSGi Declarative Services runtime: activates components as DS would.
package stubs.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.google.common.base.Defaults;
import com.google.common.collect.ImmutableMap;
import com.google.common.primitives.Primitives;
import com.meldavik.vms.util.osgi.ConfigUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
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
   /** each component that has a modified method: the method and the configuration it was activated with */
   private final Map<Object, Map.Entry<Method, Map<String, String>>> modifiable = new LinkedHashMap<>();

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

   /**
    * As {@link #activate(Object, String, String, Map)}, for a component that also has a modified
    * method, which {@link #modifyAll(Map)} calls.
    */
   public <T> T activate(T component, String activate, String deactivate, String modified, Map<String, String> config)
         throws ReflectiveOperationException
   {
      modifiable.put(component, Map.entry(method(component, modified), config));
      return activate(component, activate, deactivate, config);
   }

   /**
    * The configuration changes: each component that has a modified method gets its configuration
    * laid over by these properties, as DS does when a configuration is updated.
    */
   public void modifyAll(Map<String, String> changes) throws ReflectiveOperationException
   {
      for (Map.Entry<Object, Map.Entry<Method, Map<String, String>>> component : modifiable.entrySet())
      {
         Map<String, String> config = new LinkedHashMap<>(component.getValue().getValue());
         config.putAll(changes);
         Method modified = component.getValue().getKey();
         modified.invoke(component.getKey(), arguments(modified, config));
      }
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
         // DS maps an element's name to a property key before reading it: a single underscore
         // becomes a dot and a doubled one a single underscore. This stub looks the name up
         // unchanged, so a key such as a.b is never read here.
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
    * Writes the configuration file a component reads through ConfigUtil, in a new configuration
    * directory, each value as JSON where it reads as such (numbers, true/false, objects), else as
    * text.
    */
   public static void writeConfiguration(String pid, Map<String, String> config) throws IOException
   {
      ObjectMapper mapper = new ObjectMapper();
      ObjectNode file = mapper.createObjectNode();
      for (Map.Entry<String, String> entry : config.entrySet())
      {
         JsonNode value;
         try
         {
            value = mapper.readTree(entry.getValue());
         }
         catch (IOException e)
         {
            value = TextNode.valueOf(entry.getValue());
         }
         file.set(entry.getKey(), value == null || value.isMissingNode() ? TextNode.valueOf(entry.getValue()) : value);
      }
      Path directory = Files.createTempDirectory("config");
      directory.toFile().deleteOnExit();
      Path written = Files.write(directory.resolve(pid + ".json"), mapper.writeValueAsBytes(file));
      written.toFile().deleteOnExit();
      System.setProperty(ConfigUtil.CONFIG_DIR_PROPERTY, directory.toString());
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
      // A DS activate or deactivate method may also take a ComponentContext or BundleContext, and
      // a deactivate method an int or Integer reason. This lookup accepts only annotation types
      // and Map parameters, so a method with those other parameters is never found and the call
      // ends in NoSuchMethodException.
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
