// Stand-in for the host (the video management system that loads the drivers): the example host's command line.
package stubs.host;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceDriverFactory;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.fake.FakeDriverFactory;
import com.meldavik.camera.driver.fake.FakeEventOnDemand;

import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The example host: it activates one driver's components the way OSGi Declarative Services would,
 * runs one job on one device through the driver API and prints what came back.
 *
 * <pre>
 * host &lt;driver&gt; &lt;ip&gt; [--user U --password P] [--host-ip A] [--config key=value ...] [--update key=value ...] &lt;job&gt; [args]
 * </pre>
 *
 * The host's own address (--host-ip, loopback by default) is where it serves the drivers' HTTP
 * handlers. The --update pairs change the configuration once the driver is made, before the job
 * runs.
 */
public final class Host
{
   /**
    * A job on one device; args are the words after the job's name.
    */
   public interface Job
   {
      void run(Device device, List<String> args) throws Exception;
   }

   /**
    * What activating a driver gives: its factory, and the jobs that only this driver offers.
    */
   public static final class Started
   {
      final DeviceDriverFactory factory;
      final Map<String, Job> jobs;

      public Started(DeviceDriverFactory factory, Map<String, Job> jobs)
      {
         this.factory = factory;
         this.jobs = jobs;
      }
   }

   /**
    * Activates a driver's components with its configuration.
    */
   interface Driver
   {
      Started activate(HostEnvironment env, Components components, Map<String, String> config) throws Exception;
   }

   /**
    * The drivers the host loads, by the name given on the command line.
    */
   private static final ImmutableMap<String, Driver> DRIVERS = ImmutableMap.<String, Driver>builder()
         .put("fake", Host::startFake)
         .put("arecont", ArecontHost::start)
         .put("axis", AxisHost::start)
         .put("panasonic", PanasonicHost::start)
         .put("meldavik", MeldavikHost::start)
         .put("hikvision", HikvisionHost::start)
         .put("onvif", OnvifHost::start)
         .build();

   private Host()
   {
   }

   public static void main(String[] argv)
   {
      int exit = 0;
      try
      {
         run(argv);
      }
      catch (IllegalArgumentException e)
      {
         System.out.println(e.getMessage());
         System.out.println("usage: host <driver> <ip> [--user U --password P] [--host-ip A] [--config key=value ...] [--update key=value ...] <job> [args]");
         System.out.println("drivers: " + DRIVERS.keySet() + ", jobs: " + Jobs.ALL.keySet() + " and the driver's own");
         exit = 2;
      }
      catch (Exception e)
      {
         e.printStackTrace();
         exit = 1;
      }
      System.exit(exit);
   }

   static void run(String[] argv) throws Exception
   {
      List<String> words = new ArrayList<>();
      Map<String, String> options = new LinkedHashMap<>();
      Map<String, String> config = new LinkedHashMap<>();
      Map<String, String> updates = new LinkedHashMap<>();
      for (int i = 0; i < argv.length; i++)
      {
         if (words.size() < 3 && argv[i].startsWith("--") && i + 1 < argv.length)
         {
            String value = argv[++i];
            if (argv[i - 1].equals("--config") || argv[i - 1].equals("--update"))
            {
               String[] pair = value.split("=", 2);
               if (pair.length < 2)
               {
                  throw new IllegalArgumentException(argv[i - 1] + " takes key=value, not " + value);
               }
               (argv[i - 1].equals("--config") ? config : updates).put(pair[0], pair[1]);
            }
            else
            {
               options.put(argv[i - 1].substring(2), value);
            }
         }
         else
         {
            words.add(argv[i]);
         }
      }
      if (words.size() < 3)
      {
         throw new IllegalArgumentException("A driver, an ip and a job are needed");
      }
      Driver driver = DRIVERS.get(words.get(0));
      if (driver == null)
      {
         throw new IllegalArgumentException("No such driver: " + words.get(0));
      }
      Optional<Credentials> credentials = options.containsKey("user")
            ? Optional.of(new Credentials(options.get("user"), options.get("password"))) : Optional.empty();

      try (HostEnvironment env = new HostEnvironment(InetAddress.getByName(options.getOrDefault("host-ip", "127.0.0.1"))))
      {
         Components components = new Components();
         try
         {
            Started started = driver.activate(env, components, config);
            Job job = started.jobs.containsKey(words.get(2)) ? started.jobs.get(words.get(2)) : Jobs.ALL.get(words.get(2));
            if (job == null)
            {
               throw new IllegalArgumentException("No such job: " + words.get(2));
            }
            try (Device device = new Device(started.factory, InetAddress.getByName(words.get(1)), credentials))
            {
               if (!updates.isEmpty())
               {
                  device.driver();
                  // When a configuration is updated, DS deactivates and reactivates a component
                  // that has no modified method so that it gets the new configuration. Here only
                  // components activated with a modified method see the update, and the others
                  // keep their first configuration.
                  components.modifyAll(updates);
                  System.out.println("configuration updated: " + updates);
               }
               job.run(device, words.subList(3, words.size()));
            }
         }
         finally
         {
            components.deactivateAll();
         }
      }
   }

   /**
    * The fake driver: its factory, and the REST resource that injects events into its devices.
    */
   private static Started startFake(HostEnvironment env, Components components, Map<String, String> config) throws Exception
   {
      FakeDriverFactory factory = new FakeDriverFactory();
      factory.setDriverEnvironment(env);
      components.activate(factory, "start", "stop", config);
      FakeEventOnDemand events = new FakeEventOnDemand();
      events.bindFakeDriverFactory(factory);
      URI rest = env.publish(events);
      System.out.println("FakeEventOnDemand at " + rest + "faker/{uuid}/event/{motion|videoloss|alarm|analytic}");
      return new Started(factory, ImmutableMap.of("inject", (device, args) -> injectFakeEvent(device, rest, args)));
   }

   /**
    * inject [motion|videoloss|alarm|analytic]: subscribes to the device's events, POSTs one event
    * of that kind to the fake's REST resource and prints what reaches the subscriber.
    */
   private static void injectFakeEvent(Device device, URI rest, List<String> args) throws Exception
   {
      String kind = args.isEmpty() ? "motion" : args.get(0);
      DeviceDriver driver = device.driver();
      BlockingQueue<Event> received = new LinkedBlockingQueue<>();
      driver.subscribeForEvents(received::add);

      Map<String, Object> body = new LinkedHashMap<>();
      body.put("device_id", driver.getDeviceInformation().getId());
      body.put("event_time", DateTime.now(DateTimeZone.UTC).toString());
      body.put("active", true);
      body.put("source_id", kind.equals("alarm") ? driver.getDeviceInformation().getId() : driver.getCameraDevices().get(0).getId());
      if (kind.equals("alarm"))
      {
         body.put("alarm_index", "1");
      }
      if (kind.equals("analytic"))
      {
         body.put("type", "MOTION");
      }
      String json = new ObjectMapper().writeValueAsString(body);
      URI target = rest.resolve("faker/" + driver.getDriverId() + "/event/" + kind);
      Client client = ClientBuilder.newClient();
      try
      {
         Response response = client.target(target).request().post(Entity.json(json));
         System.out.println("POST " + target + " " + json + " -> " + response.getStatus());
      }
      finally
      {
         client.close();
      }
      Event event = received.poll(5, TimeUnit.SECONDS);
      System.out.println(event == null ? "no event reached the subscriber" : "received " + event);
      driver.unsubscribeFromEvents();
   }

   /**
    * The device a job runs on; its driver is made (and initialised) when a job first asks for it.
    */
   public static final class Device implements AutoCloseable
   {
      final DeviceDriverFactory factory;
      final InetAddress ip;
      final Optional<Credentials> credentials;
      private DeviceDriver driver;

      Device(DeviceDriverFactory factory, InetAddress ip, Optional<Credentials> credentials)
      {
         this.factory = factory;
         this.ip = ip;
         this.credentials = credentials;
      }

      DeviceDriver driver()
      {
         if (driver == null)
         {
            driver = factory.getDeviceDriver(ip, credentials);
            driver.init();
         }
         return driver;
      }

      @Override
      public void close()
      {
         if (driver != null)
         {
            driver.close();
         }
      }
   }
}
