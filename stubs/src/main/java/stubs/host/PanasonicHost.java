// Stand-in for the host (the video management system that loads the drivers): how it activates the Panasonic driver.
package stubs.host;

import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.panasonic.PanasonicDriverFactory;

import java.util.Map;

import stubs.host.Host.Started;

/**
 * The Panasonic driver: its factory, bound to the environment and activated with its configuration
 * (alarmsNormallyOpen), which --update changes through its modified method. Its jobs are the
 * generic ones.
 */
final class PanasonicHost
{
   private PanasonicHost()
   {
   }

   static Started start(HostEnvironment env, Components components, Map<String, String> config) throws Exception
   {
      PanasonicDriverFactory factory = new PanasonicDriverFactory();
      factory.setDriverEnvironment(env);
      components.activate(factory, "activate", "deactivate", "update", config);
      return new Started(factory, ImmutableMap.of());
   }
}
