// Stand-in for the host (the video management system that loads the drivers): how it activates the Hikvision driver.
package stubs.host;

import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.hikvision.HikvisionDriverFactory;

import java.util.Map;

import stubs.host.Host.Started;

/**
 * The Hikvision driver: its factory, bound to the environment and activated with its configuration
 * (getConfigRequestTimeOutMs). Its jobs are the generic ones.
 */
final class HikvisionHost
{
   private HikvisionHost()
   {
   }

   static Started start(HostEnvironment env, Components components, Map<String, String> config) throws Exception
   {
      HikvisionDriverFactory factory = new HikvisionDriverFactory();
      factory.setDriverEnvironment(env);
      components.activate(factory, "start", "stop", config);
      return new Started(factory, ImmutableMap.of());
   }
}
