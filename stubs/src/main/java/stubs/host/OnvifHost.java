// Stand-in for the host (the video management system that loads the drivers): how it starts the ONVIF driver.
package stubs.host;

import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.onvif.OnvifDriverFactory;

import java.util.Map;

import stubs.host.Host.Started;

/**
 * The ONVIF driver: its factory gets the environment, then is activated; its start() reads the
 * factory's configuration through ConfigUtil (the JSON file named after the factory's class in the
 * host's configuration directory), so the --config pairs do not reach it.
 */
final class OnvifHost
{
   private OnvifHost()
   {
   }

   static Started start(HostEnvironment env, Components components, Map<String, String> config) throws Exception
   {
      OnvifDriverFactory factory = new OnvifDriverFactory();
      factory.setDriverEnvironment(env);
      components.activate(factory, "start", "stop", config);
      return new Started(factory, ImmutableMap.of());
   }
}
