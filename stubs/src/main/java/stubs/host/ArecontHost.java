// Stand-in for the host (the video management system that loads the drivers): the Arecont driver's activation and its own job.
package stubs.host;

import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.RTPPacket;
import com.meldavik.camera.driver.api.RTPReceiver;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.arecont.ArecontDriverFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.host.Host.Device;
import stubs.host.Host.Started;

/**
 * The Arecont driver: its factory, activated as DS would once the configuration with
 * baseRtpMulticastPort exists, and its events job.
 */
final class ArecontHost
{
   private ArecontHost()
   {
   }

   static Started start(HostEnvironment env, Components components, Map<String, String> config) throws Exception
   {
      // The component's configuration policy is REQUIRE: without a configuration DS leaves it inactive.
      if (!config.containsKey("baseRtpMulticastPort"))
      {
         throw new IllegalArgumentException("arecont is activated by a configuration: --config baseRtpMulticastPort=PORT");
      }
      ArecontDriverFactory factory = new ArecontDriverFactory();
      factory.setDriverEnvironment(env);
      components.activate(factory, "activate", "deactivate", config);
      return new Started(factory, ImmutableMap.of("events", ArecontHost::events));
   }

   /**
    * events [seconds]: an Arecont camera tells of motion inside its video (SEI units), so this
    * subscribes, streams the first camera's first video source for that time and prints the
    * events that come.
    */
   static void events(Device device, List<String> args) throws InterruptedException
   {
      int seconds = args.isEmpty() ? 30 : Integer.parseInt(args.get(0));
      DeviceDriver driver = device.driver();
      AtomicInteger events = new AtomicInteger();
      AtomicInteger packets = new AtomicInteger();
      driver.subscribeForEvents(event -> System.out.println("event " + events.incrementAndGet() + ": " + event));
      VideoDataSource source = driver.getCameraDevices().get(0).getVideoDataSources().get(0);
      source.initialize();
      source.setRTPReceiver(new RTPReceiver()
      {
         @Override
         public void newRTPPacket(RTPPacket packet)
         {
            packets.incrementAndGet();
         }

         @Override
         public void setClockRate(int clockRate)
         {
         }
      });
      TimeUnit.SECONDS.sleep(seconds);
      source.clearRTPReceiver();
      driver.unsubscribeFromEvents();
      System.out.printf("%d event(s) in %d s, while %d RTP packets came from %s%n", events.get(), seconds, packets.get(), source.getId());
   }
}
