// Stand-in for the host (the video management system that loads the drivers): how it starts the Axis driver.
package stubs.host;

import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.axis.AxisDriverFactory;

import java.util.Map;

import stubs.host.Host.Started;

/**
 * The Axis driver: its factory gets the environment (which serves its event handler), then is
 * activated. Its jobs are the generic ones.
 */
final class AxisHost
{
   private AxisHost()
   {
   }

   static Started start(HostEnvironment env, Components components, Map<String, String> config) throws Exception
   {
      AxisDriverFactory factory = new AxisDriverFactory();
      factory.setDriverEnvironment(env);
      components.activate(factory, "activate", "deactivate", config);
      return new Started(factory, ImmutableMap.of());
   }
}
