// Stand-in for the host (the video management system that loads the drivers): the jobs it runs on a device through the driver API.
package stubs.host;

import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.FocusIrisController;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.PTZLimits;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.camera.driver.api.RTPPacket;
import com.meldavik.camera.driver.api.RTPReceiver;
import com.meldavik.camera.driver.api.VideoDataSource;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.host.Host.Device;
import stubs.host.Host.Job;

/**
 * The jobs the host runs on a device, each through the driver API alone.
 */
final class Jobs
{
   private static final long MEDIA_TIMEOUT_SECONDS = 30;

   static final ImmutableMap<String, Job> ALL = ImmutableMap.<String, Job>builder()
         .put("probe", Jobs::probe)
         .put("info", Jobs::info)
         .put("video", Jobs::video)
         .put("audio", Jobs::audio)
         .put("ptz", Jobs::ptz)
         .put("focus", Jobs::focus)
         .put("events", Jobs::events)
         .put("command", Jobs::command)
         .build();

   private Jobs()
   {
   }

   /**
    * probe: whether the factory supports the device, and the drivers it provides.
    */
   static void probe(Device device, List<String> args)
   {
      System.out.println("supportsDevice: " + device.factory.supportsDevice(device.ip, device.credentials));
      for (DriverDescription description : device.factory.getProvidedDriverDescriptions())
      {
         System.out.println("driver " + description + ", canCreateDriver: " + device.factory.canCreateDriver(description.getDriverId()));
      }
   }

   /**
    * info: the device, its cameras with their video sources, its audio inputs, alarm inputs and relays.
    */
   static void info(Device device, List<String> args)
   {
      DeviceDriver driver = device.driver();
      DeviceInformation info = driver.getDeviceInformation();
      System.out.printf("device %s: %s %s, firmware %s, \"%s\", online %s, authenticated %s%n", info.getId(), info.getVendor(),
            info.getModelNumber(), info.getFirmwareVersion(), info.getDeviceName(), driver.isOnline(), driver.isAuthenticated());
      for (CameraDevice camera : driver.getCameraDevices())
      {
         System.out.printf("camera %s \"%s\", capabilities %s%n", camera.getId(), camera.getFriendlyName(), camera.getCapabilities());
         for (VideoDataSource source : camera.getVideoDataSources())
         {
            System.out.printf("  video %s: %s, %d track(s), RTP %s, fmtp %s%n", source.getId(), source.getVideoEncoderConfiguration(),
                  source.getNumberOfTracks(), source.isRTPSupported(), source.getSourceParameters(1).orElse("-"));
         }
      }
      for (AudioInputDevice input : driver.getAudioInputDevices())
      {
         System.out.printf("audio input %s \"%s\", %d channel(s)%n", input.getId(), input.getFriendlyName(), input.getNumberOfChannels());
         for (AudioDataSource source : input.getDataSources())
         {
            System.out.printf("  audio %s: %s%n", source.getId(), describe(source));
         }
      }
      System.out.printf("%d alarm input(s), %d relay output(s)%n", driver.getAlarmInputs().size(), driver.getRelayOutputs().size());
   }

   /**
    * video [n]: receives n frames (RTP packets where the source gives RTP) from the first camera's
    * first video source and prints their tracks, sizes and times.
    */
   static void video(Device device, List<String> args) throws InterruptedException
   {
      int n = intArg(args, 0, 10);
      VideoDataSource source = device.driver().getCameraDevices().get(0).getVideoDataSources().get(0);
      System.out.printf("video %s: %s%n", source.getId(), source.getVideoEncoderConfiguration());
      CountDownLatch done = new CountDownLatch(n);
      AtomicInteger count = new AtomicInteger();
      long start = System.nanoTime();
      source.initialize();
      if (source.isRTPSupported())
      {
         source.setRTPReceiver(new RTPReceiver()
         {
            @Override
            public void newRTPPacket(RTPPacket packet)
            {
               print(count, n, done, "packet", String.format("track %d, %d bytes, %s", packet.getTrackNumber(), packet.getData().remaining(), packet.getDateTime()));
            }

            @Override
            public void setClockRate(int clockRate)
            {
               System.out.println("clock rate " + clockRate);
            }
         });
      }
      else
      {
         source.setVideoReceiver(frame -> print(count, n, done, "frame",
               String.format("track %d, %d bytes, %s", frame.getTrack(), frame.getData().remaining(), frame.getDateTime())));
      }
      boolean all = done.await(MEDIA_TIMEOUT_SECONDS, TimeUnit.SECONDS);
      if (source.isRTPSupported())
      {
         source.clearRTPReceiver();
      }
      else
      {
         source.clearVideoReceiver();
      }
      source.stop();
      System.out.printf("%d of %d received in %.2f s%n", Math.min(count.get(), n), n, (System.nanoTime() - start) / 1e9);
      if (!all)
      {
         throw new IllegalStateException("Video stopped coming");
      }
   }

   /**
    * audio [n]: receives n buffers from the first audio input's first source and prints their
    * sizes and times.
    */
   static void audio(Device device, List<String> args) throws InterruptedException
   {
      int n = intArg(args, 0, 10);
      AudioDataSource source = device.driver().getAudioInputDevices().get(0).getDataSources().get(0);
      System.out.printf("audio %s: %s%n", source.getId(), describe(source));
      CountDownLatch done = new CountDownLatch(n);
      AtomicInteger count = new AtomicInteger();
      long start = System.nanoTime();
      source.initialize();
      source.start();
      source.setAudioReceiver(data -> print(count, n, done, "buffer", String.format("%d bytes, %s", data.getData().remaining(), data.getDateTime())));
      boolean all = done.await(MEDIA_TIMEOUT_SECONDS, TimeUnit.SECONDS);
      source.clearAudioReceiver();
      source.stop();
      System.out.printf("%d of %d received in %.2f s%n", Math.min(count.get(), n), n, (System.nanoTime() - start) / 1e9);
      if (!all)
      {
         throw new IllegalStateException("Audio stopped coming");
      }
   }

   /**
    * ptz [pan tilt zoom]: moves the first camera to that position and at that velocity, reading
    * each back, then stops it.
    */
   static void ptz(Device device, List<String> args)
   {
      PTZController ptz = device.driver().getCameraDevices().get(0).getPTZController();
      Optional<Integer> pan = Optional.of(intArg(args, 0, 1));
      Optional<Integer> tilt = Optional.of(intArg(args, 1, 1));
      Optional<Integer> zoom = Optional.of(intArg(args, 2, 1));
      System.out.println("position limits " + describe(ptz.getPositionLimits()) + "; velocity limits " + describe(ptz.getVelocityLimits()));
      System.out.println("position " + ptz.getPosition());
      ptz.setPosition(new PTZPosition(pan, tilt, zoom));
      System.out.println("setPosition -> " + ptz.getPosition());
      ptz.setVelocity(pan, tilt, zoom);
      System.out.printf("setVelocity -> pan %d, tilt %d, zoom %d%n", ptz.getPanVelocity(), ptz.getTiltVelocity(), ptz.getZoomVelocity());
      ptz.setVelocity(Optional.of(0), Optional.of(0), Optional.of(0));
      System.out.printf("stop -> pan %d, tilt %d, zoom %d%n", ptz.getPanVelocity(), ptz.getTiltVelocity(), ptz.getZoomVelocity());
   }

   /**
    * focus [focus iris]: sets the first camera's focus and iris positions and velocities, reading
    * each back.
    */
   static void focus(Device device, List<String> args)
   {
      FocusIrisController focus = device.driver().getCameraDevices().get(0).getFocusIrisController();
      int focusValue = intArg(args, 0, 1);
      int irisValue = intArg(args, 1, 1);
      System.out.println("focus limits " + focus.getFocusPositionLimits() + "/" + focus.getFocusVelocityLimits()
            + ", iris limits " + focus.getIrisPositionLimits() + "/" + focus.getIrisVelocityLimits());
      focus.setFocusPosition(focusValue);
      focus.setFocusVelocity(focusValue);
      focus.setIrisPosition(irisValue);
      focus.setIrisVelocity(irisValue);
      System.out.printf("focus position %d, velocity %d; iris position %d, velocity %d%n", focus.getFocusPosition(),
            focus.getFocusVelocity(), focus.getIrisPosition(), focus.getIrisVelocity());
   }

   /**
    * events [seconds]: subscribes to the device's events and prints those that come in that time.
    */
   static void events(Device device, List<String> args) throws InterruptedException
   {
      int seconds = intArg(args, 0, 30);
      DeviceDriver driver = device.driver();
      AtomicInteger count = new AtomicInteger();
      driver.subscribeForEvents(event -> System.out.println("event " + count.incrementAndGet() + ": " + event));
      TimeUnit.SECONDS.sleep(seconds);
      driver.unsubscribeFromEvents();
      System.out.printf("%d event(s) in %d s%n", count.get(), seconds);
   }

   /**
    * command NAME [seconds]: runs a shell command that a component registered ("scope:function"),
    * after letting the components run for that time, and prints what it returned.
    */
   static void command(Device device, List<String> args) throws Exception
   {
      if (args.isEmpty())
      {
         throw new IllegalArgumentException("command needs a name, e.g. faker:gopsize");
      }
      TimeUnit.SECONDS.sleep(intArg(args, 1, 0));
      System.out.println(args.get(0) + ": " + HostEnvironment.runCommand(args.get(0)));
   }

   private static String describe(AudioDataSource source)
   {
      return String.format("%s, %d Hz, %d bit, %d channel(s)", source.getAudioFormat(), source.getSampleRate(), source.getSampleSize(),
            source.getNumberOfChannels());
   }

   private static String describe(PTZLimits limits)
   {
      return String.format("pan %s, tilt %s, zoom %s", limits.getPanLimits(), limits.getTiltLimits(), limits.getZoomLimits());
   }

   private static void print(AtomicInteger count, int n, CountDownLatch done, String what, String detail)
   {
      int i = count.incrementAndGet();
      if (i <= n)
      {
         System.out.printf("%s %d: %s%n", what, i, detail);
         done.countDown();
      }
   }

   private static int intArg(List<String> args, int index, int dflt)
   {
      return args.size() > index ? Integer.parseInt(args.get(index)) : dflt;
   }
}
