// Stand-in for the host (the video management system that loads the drivers): how it starts the Meldavik driver, and the jobs only that driver offers.
package stubs.host;

import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.FocusIrisController;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.camera.driver.meldavik.MeldavikDriverFactory;
import com.meldavik.camera.driver.meldavik.gena.GenaSubscriber;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import stubs.host.Host.Device;
import stubs.host.Host.Started;

/**
 * The Meldavik driver's two components, as DS activates them: the GENA subscriber (bound to the
 * environment), then the factory (bound to the environment and the subscriber). The factory reads
 * its configuration through ConfigUtil, so the --config pairs go into its file in a configuration
 * directory of their own.
 */
final class MeldavikHost
{
   private MeldavikHost()
   {
   }

   static Started start(HostEnvironment env, Components components, Map<String, String> config) throws Exception
   {
      if (!config.isEmpty())
      {
         Components.writeConfiguration(MeldavikDriverFactory.class.getName(), config);
      }
      GenaSubscriber gena = new GenaSubscriber();
      gena.setDriverEnvironment(env);
      components.activate(gena, "start", "stop", config);
      MeldavikDriverFactory factory = new MeldavikDriverFactory();
      factory.setDriverEnvironment(env);
      factory.setGenaSubscriber(gena);
      components.activate(factory, "start", "stop", config);
      return new Started(factory, ImmutableMap.<String, Host.Job>builder()
            .put("command", MeldavikHost::command)
            .put("focus", (device, args) -> lens(device, args, true))
            .put("iris", (device, args) -> lens(device, args, false))
            .put("view", MeldavikHost::view)
            .put("preset-create", MeldavikHost::createPreset)
            .put("preset-delete", MeldavikHost::deletePreset)
            .put("preset-reposition", MeldavikHost::repositionPreset)
            .put("pattern-stop", MeldavikHost::stopPatterns)
            .build());
   }

   /**
    * command NAME [seconds]: as the generic job, with the device's events subscribed meanwhile (so
    * that meldavik:genaDiag has subscriptions to show).
    */
   static void command(Device device, List<String> args) throws Exception
   {
      device.driver().subscribeForEvents(event -> System.out.println("event: " + event));
      try
      {
         Jobs.command(device, args);
      }
      finally
      {
         device.driver().unsubscribeFromEvents();
      }
   }

   /**
    * focus|iris [velocity]: the velocity limits, then moves the focus (or iris) at that velocity
    * (-1 near/close, 1 far/open) and stops it again.
    */
   static void lens(Device device, List<String> args, boolean focus)
   {
      FocusIrisController lens = device.driver().getCameraDevices().get(0).getFocusIrisController();
      int velocity = args.isEmpty() ? 1 : Integer.parseInt(args.get(0));
      if (focus)
      {
         System.out.println("focus velocity limits " + lens.getFocusVelocityLimits());
         lens.setFocusVelocity(velocity);
         lens.setFocusVelocity(0);
      }
      else
      {
         System.out.println("iris velocity limits " + lens.getIrisVelocityLimits());
         lens.setIrisVelocity(velocity);
         lens.setIrisVelocity(0);
      }
      System.out.printf("%s moved at %d, then stopped%n", focus ? "focus" : "iris", velocity);
   }

   /**
    * view X Y: moves the field of view by x and y (the camera centres on that point), then reads
    * the position back.
    */
   static void view(Device device, List<String> args)
   {
      PTZController ptz = ptz(device);
      System.out.println("position " + ptz.getPosition());
      ptz.fieldOfViewPanTilt(Integer.parseInt(args.get(0)), Integer.parseInt(args.get(1)));
      System.out.println("view moved -> position " + ptz.getPosition());
   }

   /**
    * preset-create INDEX: stores the current position as a new preset, then lists the presets.
    */
   static void createPreset(Device device, List<String> args)
   {
      System.out.println("created preset " + ptz(device).createPreset(Integer.valueOf(args.get(0))));
      Jobs.presets(device, args);
   }

   /**
    * preset-delete ID: removes a preset, then lists the presets.
    */
   static void deletePreset(Device device, List<String> args)
   {
      ptz(device).deletePreset(args.get(0));
      System.out.println("deleted preset " + args.get(0));
      Jobs.presets(device, args);
   }

   /**
    * preset-reposition ID [pan tilt]: moves to that position (if given), then stores it as the
    * preset; triggers the preset and reads the position back.
    */
   static void repositionPreset(Device device, List<String> args)
   {
      PTZController ptz = ptz(device);
      if (args.size() > 2)
      {
         ptz.setPosition(new PTZPosition(Optional.of(Integer.valueOf(args.get(1))), Optional.of(Integer.valueOf(args.get(2))), Optional.empty()));
      }
      ptz.repositionPreset(args.get(0));
      ptz.triggerPreset(args.get(0));
      System.out.println("preset " + args.get(0) + " repositioned; position " + ptz.getPosition());
   }

   /**
    * pattern-stop: halts the patterns (those the device lists).
    */
   static void stopPatterns(Device device, List<String> args)
   {
      PTZController ptz = ptz(device);
      ptz.getPTZPatterns().forEach(pattern -> System.out.printf("pattern %s \"%s\"%n", pattern.getName(), pattern.getDescription()));
      ptz.stopRunningPatterns();
      System.out.println("patterns stopped; position " + ptz.getPosition());
   }

   private static PTZController ptz(Device device)
   {
      return device.driver().getCameraDevices().get(0).getPTZController();
   }
}
