// Stand-in for the host (the video management system that loads the drivers): the jobs it runs on a device through the driver API.
package stubs.host;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.FocusIrisController;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.PTZLimits;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.camera.driver.api.RTPPacket;
import com.meldavik.camera.driver.api.RTPReceiver;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.api.DataSource;
import com.meldavik.camera.driver.api.DateTimeSource;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.EdgeStorage;
import com.meldavik.camera.driver.api.FileAttachment;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.NtpInformation;
import com.meldavik.camera.driver.api.PTZPattern;
import com.meldavik.camera.driver.api.PTZPreset;
import com.meldavik.camera.driver.api.Recording;
import com.meldavik.camera.driver.api.RecordingQueryOptions;
import com.meldavik.camera.driver.api.ReplayControl;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.User;
import com.meldavik.camera.driver.meldavik.SsdpClient;
import com.meldavik.vms.discovery.ssdp.SSDPDiscoveredDeviceInfo;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;

import stubs.host.Host.Device;
import stubs.host.Host.Job;

/**
 * The jobs the host runs on a device, each through the driver API alone.
 */
final class Jobs
{
   private static final long MEDIA_TIMEOUT_SECONDS = 30;
   private static final int SEARCH_TIMEOUT_SECONDS = 3;

   static final ImmutableMap<String, Job> ALL = ImmutableMap.<String, Job>builder()
         .put("probe", Jobs::probe)
         .put("probe-upnp", Jobs::probeUpnp)
         .put("info", Jobs::info)
         .put("video", Jobs::video)
         .put("audio", Jobs::audio)
         .put("ptz", Jobs::ptz)
         .put("focus", Jobs::focus)
         .put("events", Jobs::events)
         .put("command", Jobs::command)
         .put("snapshot", Jobs::snapshot)
         .put("keyframe", Jobs::keyframe)
         .put("presets", Jobs::presets)
         .put("preset", Jobs::preset)
         .put("home", Jobs::home)
         .put("patterns", Jobs::patterns)
         .put("pattern", Jobs::pattern)
         .put("settings", Jobs::settings)
         .put("transport", Jobs::transport)
         .put("alarms", Jobs::alarms)
         .put("relay", Jobs::relay)
         .put("refresh", Jobs::refresh)
         .put("unsubscribe", Jobs::unsubscribe)
         .put("users", Jobs::users)
         .put("ntp", Jobs::ntp)
         .put("time", Jobs::time)
         .put("firmware", Jobs::firmware)
         .put("reboot", Jobs::reboot)
         .put("backup", Jobs::backup)
         .put("restore", Jobs::restore)
         .put("recordings", Jobs::recordings)
         .put("replay", Jobs::replay)
         .build();

   private Jobs()
   {
   }

   /**
    * probe: whether the factory supports the device, and the drivers it provides; each driver it
    * can create is made by its id for the device, initialised and closed again.
    */
   static void probe(Device device, List<String> args)
   {
      System.out.println("supportsDevice: " + device.factory.supportsDevice(device.ip, device.credentials));
      for (DriverDescription description : device.factory.getProvidedDriverDescriptions())
      {
         boolean creatable = device.factory.canCreateDriver(description.getDriverId());
         System.out.println("driver " + description + ", canCreateDriver: " + creatable);
         if (creatable)
         {
            try
            {
               DeviceDriver driver = device.factory.getDeviceDriver(description.getDriverId(), device.ip, device.credentials);
               try
               {
                  driver.init();
                  System.out.println("  made by id: device " + driver.getDeviceInformation().getId());
               }
               finally
               {
                  driver.close();
               }
            }
            catch (RuntimeException e)
            {
               System.out.println("  made by id: " + e);
            }
         }
      }
   }

   /**
    * probe-upnp: sends an SSDP search to the device, then asks the factory about the device that
    * answered.
    */
   static void probeUpnp(Device device, List<String> args) throws IOException
   {
      try (SsdpClient ssdp = new SsdpClient())
      {
         URI location = ssdp.getDdfLocation(device.ip, SEARCH_TIMEOUT_SECONDS)
               .orElseThrow(() -> new IllegalStateException("No SSDP answer from " + device.ip.getHostAddress()));
         probeDiscovered(device, new SSDPDiscoveredDeviceInfo(device.ip, location));
      }
   }

   /**
    * Asks the factory about a discovered device and, if it supports it, prints the device
    * information of the driver it makes for it.
    */
   static void probeDiscovered(Device device, DiscoveredDevice discovered)
   {
      System.out.println("discovered " + discovered);
      boolean supported = device.factory.supportsDevice(discovered, device.credentials);
      System.out.println("supportsDevice: " + supported);
      if (supported)
      {
         DeviceDriver driver = device.factory.getDeviceDriver(discovered, device.credentials);
         try
         {
            driver.init();
            DeviceInformation info = driver.getDeviceInformation();
            System.out.printf("device %s: %s %s, serial %s, firmware %s, %d camera(s)%n", info.getId(), info.getVendor(),
                  info.getModelNumber(), info.getSerialNumber(), info.getFirmwareVersion(), driver.getCameraDevices().size());
         }
         finally
         {
            driver.close();
         }
      }
   }

   /**
    * info: the device, its cameras with their video sources, its audio inputs, alarm inputs and relays.
    */
   static void info(Device device, List<String> args)
   {
      DeviceDriver driver = device.driver();
      DeviceInformation info = driver.getDeviceInformation();
      System.out.printf("device %s: %s %s, firmware %s, \"%s\", online %s, authenticated %s, backup supported %s, default credentials %s%n",
            info.getId(), info.getVendor(), info.getModelNumber(), info.getFirmwareVersion(), info.getDeviceName(), driver.isOnline(),
            authenticated(driver), driver.isBackupSupported(), driver.getDefaultCredentials().map(Object::toString).orElse("none"));
      for (CameraDevice camera : driver.getCameraDevices())
      {
         System.out.printf("camera %s \"%s\", online %s, capabilities %s%n", camera.getId(), camera.getFriendlyName(), camera.isOnline(),
               camera.getCapabilities());
         for (VideoDataSource source : camera.getVideoDataSources())
         {
            // An RTSP source knows its tracks only once initialised (described).
            source.initialize();
            System.out.printf("  video %s: %s, %d track(s), RTP %s, fmtp %s%n", source.getId(), source.getVideoEncoderConfiguration(),
                  source.getNumberOfTracks(), source.isRTPSupported(), source.getSourceParameters(0).orElse("-"));
            source.stop();
         }
      }
      for (AudioInputDevice input : driver.getAudioInputDevices())
      {
         System.out.printf("audio input %s \"%s\", %d channel(s)%n", input.getId(), input.getFriendlyName(), input.getNumberOfChannels());
         for (AudioDataSource source : input.getDataSources())
         {
            source.initialize();
            System.out.printf("  audio %s: %s%n", source.getId(), describe(source));
            source.stop();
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
         // A frame source streams once started (an RTP receiver starts its source itself).
         source.start();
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
      CountDownLatch done = new CountDownLatch(n);
      AtomicInteger count = new AtomicInteger();
      long start = System.nanoTime();
      source.initialize();
      System.out.printf("audio %s: %s%n", source.getId(), describe(source));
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
    * ptz [pan tilt zoom]: moves the first camera to that position (where it takes one) and at that
    * velocity, reading each back, then stops it.
    */
   static void ptz(Device device, List<String> args)
   {
      PTZController ptz = device.driver().getCameraDevices().get(0).getPTZController();
      Optional<Integer> pan = Optional.of(intArg(args, 0, 1));
      Optional<Integer> tilt = Optional.of(intArg(args, 1, 1));
      Optional<Integer> zoom = Optional.of(intArg(args, 2, 1));
      if (ptz.supportsAbsolutPositioning())
      {
         System.out.println("position limits " + describe(ptz.getPositionLimits()) + "; position " + ptz.getPosition());
         ptz.setPosition(new PTZPosition(pan, tilt, zoom));
         System.out.println("setPosition -> " + ptz.getPosition());
      }
      System.out.println("velocity limits " + describe(ptz.getVelocityLimits()));
      ptz.setVelocity(pan, tilt, zoom);
      System.out.printf("setVelocity -> pan %d, tilt %d, zoom %d%n", ptz.getPanVelocity(), ptz.getTiltVelocity(), ptz.getZoomVelocity());
      ptz.setVelocity(Optional.of(0), Optional.of(0), Optional.of(0));
      System.out.printf("stop -> pan %d, tilt %d, zoom %d%n", ptz.getPanVelocity(), ptz.getTiltVelocity(), ptz.getZoomVelocity());
   }

   /**
    * focus [focus iris]: sets the first camera's focus and iris positions and velocities, those
    * its controller offers, reading each back.
    */
   static void focus(Device device, List<String> args)
   {
      FocusIrisController focus = device.driver().getCameraDevices().get(0).getFocusIrisController();
      int focusValue = intArg(args, 0, 1);
      int irisValue = intArg(args, 1, 1);
      ImmutableSet<Capabilities> capabilities = focus.getCapabilities();
      if (capabilities.contains(Capabilities.SET_FOCUS_POSITION))
      {
         focus.setFocusPosition(focusValue);
         System.out.printf("focus position limits %s, position %d%n", focus.getFocusPositionLimits(), focus.getFocusPosition());
      }
      if (capabilities.contains(Capabilities.SET_FOCUS_VELOCITY))
      {
         focus.setFocusVelocity(focusValue);
         System.out.printf("focus velocity limits %s, velocity %d%n", focus.getFocusVelocityLimits(), focus.getFocusVelocity());
      }
      if (capabilities.contains(Capabilities.SET_IRIS_POSITION))
      {
         focus.setIrisPosition(irisValue);
         System.out.printf("iris position limits %s, position %d%n", focus.getIrisPositionLimits(), focus.getIrisPosition());
      }
      if (capabilities.contains(Capabilities.SET_IRIS_VELOCITY))
      {
         focus.setIrisVelocity(irisValue);
         System.out.printf("iris velocity limits %s, velocity %d%n", focus.getIrisVelocityLimits(), focus.getIrisVelocity());
      }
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

   /**
    * snapshot FILE: writes the first camera's snapshot to FILE.
    */
   static void snapshot(Device device, List<String> args) throws IOException
   {
      ByteBuffer image = camera(device).getSnapShot(Optional.empty());
      byte[] bytes = new byte[image.remaining()];
      image.get(bytes);
      Path file = Paths.get(args.isEmpty() ? "snapshot.jpg" : args.get(0));
      Files.write(file, bytes);
      System.out.printf("snapshot: %d bytes to %s%n", bytes.length, file);
   }

   /**
    * keyframe: asks the first video source, streaming, for a key frame.
    */
   static void keyframe(Device device, List<String> args)
   {
      VideoDataSource source = camera(device).getVideoDataSources().get(0);
      source.initialize();
      // A key frame is asked of a stream that runs.
      source.start();
      source.requestSynchronizationPoint();
      source.stop();
      System.out.println("key frame requested from " + source.getId());
   }

   /**
    * presets: the first camera's PTZ presets.
    */
   static void presets(Device device, List<String> args)
   {
      for (PTZPreset preset : camera(device).getPTZController().getPTZPresets())
      {
         System.out.printf("preset %s \"%s\"%s%n", preset.getId(), preset.getDescription(), preset.isHomePreset() ? " (home)" : "");
      }
   }

   /**
    * preset ID: triggers that preset, the listed one through its own trigger (else by its id), then
    * reads the position back (where the controller reads it).
    */
   static void preset(Device device, List<String> args)
   {
      PTZController ptz = camera(device).getPTZController();
      Optional<PTZPreset> listed = ptz.supportsPTZPresets() ? ptz.getPreset(args.get(0)) : Optional.empty();
      if (listed.isPresent())
      {
         listed.get().trigger();
      }
      else
      {
         ptz.triggerPreset(args.get(0));
      }
      System.out.println("preset " + args.get(0) + " triggered; position " + position(ptz));
   }

   /**
    * home: goes to the home preset, then reads the position back (where the controller reads it).
    */
   static void home(Device device, List<String> args)
   {
      PTZController ptz = camera(device).getPTZController();
      ptz.gotoHomePreset();
      System.out.println("home preset triggered; position " + position(ptz));
   }

   /**
    * patterns: the first camera's PTZ patterns.
    */
   static void patterns(Device device, List<String> args)
   {
      for (PTZPattern pattern : camera(device).getPTZController().getPTZPatterns())
      {
         System.out.printf("pattern %s \"%s\"%n", pattern.getName(), pattern.getDescription());
      }
   }

   /**
    * pattern NAME: runs that pattern.
    */
   static void pattern(Device device, List<String> args)
   {
      camera(device).getPTZController().triggerPattern(args.get(0));
      System.out.println("pattern " + args.get(0) + " triggered");
   }

   /**
    * settings [STREAM NAME=VALUE ...] [NAME ...]: sets the given settings of one stream (a value
    * WxH is a resolution, a number an integer, or a decimal where the stream reports one, else
    * text), then prints the named settings of every stream.
    */
   static void settings(Device device, List<String> args)
   {
      CameraDevice camera = camera(device);
      List<String> names = new ArrayList<>();
      ImmutableListMultimap.Builder<String, DeviceSetting<?>> changes = ImmutableListMultimap.builder();
      boolean changing = args.size() > 1 && args.get(1).contains("=");
      ImmutableMap<String, VideoStreamSettings> current = changing ? camera.getStreamSettings() : ImmutableMap.of();
      for (String arg : args.subList(changing ? 1 : 0, args.size()))
      {
         String[] pair = arg.split("=", 2);
         names.add(pair[0]);
         if (pair.length == 2)
         {
            boolean decimal = current.containsKey(args.get(0)) && current.get(args.get(0)).getSetting(pair[0])
                  .flatMap(DeviceSetting::getValue).filter(BigDecimal.class::isInstance).isPresent();
            changes.put(args.get(0), DeviceSetting.builder(pair[0]).setValue(decimal ? new BigDecimal(pair[1]) : settingValue(pair[1])).build());
         }
      }
      ImmutableListMultimap<String, DeviceSetting<?>> toSet = changes.build();
      if (!toSet.isEmpty())
      {
         camera.setStreamSettings(toSet);
         System.out.println("set " + toSet.keySet() + ": " + names);
      }
      camera.getStreamSettings().forEach((id, stream) -> {
         System.out.printf("stream %s: format %s of %s%n", id, stream.getFormat(), stream.getValidFormats());
         for (String name : names)
         {
            stream.getSetting(name).ifPresent(setting -> System.out.printf("  %s = %s (valid %s, min %s, max %s)%n", name,
                  setting.getValue().orElse(null), setting.getValidValues().orElse(null), setting.getMinValue().orElse(null),
                  setting.getMaxValue().orElse(null)));
         }
      });
   }

   /**
    * transport unicast|multicast|default [n]: sets the driver's transport preference, then
    * receives n frames or packets.
    */
   static void transport(Device device, List<String> args) throws InterruptedException
   {
      device.driver().setTransportPreference(TransportPreference.valueOf(args.get(0).toUpperCase()));
      System.out.println("transport preference " + device.driver().getTransportPreference());
      video(device, args.subList(1, args.size()));
   }

   /**
    * alarms: the device's alarm inputs and relay outputs with their states.
    */
   static void alarms(Device device, List<String> args)
   {
      DeviceDriver driver = device.driver();
      driver.getAlarmInputs().forEach(input -> System.out.printf("alarm input %s: %s%n", input.getId(), input.getState()));
      driver.getRelayOutputs().forEach(relay -> System.out.printf("relay output %s: %s%n", relay.getId(), relay.getState()));
   }

   /**
    * relay ID on|off: sets that relay, then lists the relays.
    */
   static void relay(Device device, List<String> args)
   {
      device.driver().setRelayOutputState(args.get(0), args.get(1).equalsIgnoreCase("on") ? IOState.ACTIVE : IOState.INACTIVE);
      device.driver().getRelayOutputs().forEach(relay -> System.out.printf("relay output %s: %s%n", relay.getId(), relay.getState()));
   }

   /**
    * refresh: refreshes the driver, then prints the device again.
    */
   static void refresh(Device device, List<String> args)
   {
      device.driver().refresh();
      System.out.println("refreshed");
      info(device, args);
   }

   /**
    * unsubscribe: subscribes to the device's events, then unsubscribes again.
    */
   static void unsubscribe(Device device, List<String> args)
   {
      DeviceDriver driver = device.driver();
      driver.subscribeForEvents(event -> System.out.println("event: " + event));
      System.out.println("subscribed");
      driver.unsubscribeFromEvents();
      System.out.println("unsubscribed");
   }

   /**
    * users [create|update NAME PASSWORD LEVEL | delete NAME]: changes the device's users, then lists them.
    */
   static void users(Device device, List<String> args)
   {
      DeviceDriver driver = device.driver();
      String action = args.isEmpty() ? "list" : args.get(0);
      if (action.equals("create") || action.equals("update"))
      {
         List<User> users = ImmutableList.of(new User(args.get(1), args.get(2), args.size() > 3 ? args.get(3) : "User"));
         if (action.equals("create"))
         {
            driver.createUsers(users);
         }
         else
         {
            driver.updateUsers(users);
         }
      }
      else if (action.equals("delete"))
      {
         driver.deleteUsers(ImmutableList.of(args.get(1)));
      }
      driver.getUsers().forEach(user -> System.out.println("user " + user));
   }

   /**
    * ntp [SERVER ...]: sets the device's NTP servers, then prints its NTP settings.
    */
   static void ntp(Device device, List<String> args)
   {
      DeviceDriver driver = device.driver();
      if (!args.isEmpty())
      {
         driver.setNTPSettings(new NtpInformation(false, args));
      }
      System.out.println("ntp " + driver.getNTPSettings().map(Object::toString).orElse("unknown"));
   }

   /**
    * time [ZONE]: sets the device's clock to now (UTC) in that time zone, then prints its clock.
    */
   static void time(Device device, List<String> args)
   {
      DeviceDriver driver = device.driver();
      if (!args.isEmpty())
      {
         driver.setSystemDateTime(DateTimeSource.MANUAL, false, Optional.of(LocalDateTime.now(ZoneOffset.UTC)), Optional.of(args.get(0)));
      }
      System.out.println("time " + driver.getSystemDateTime());
   }

   /**
    * firmware FILE: uploads that firmware.
    */
   static void firmware(Device device, List<String> args)
   {
      System.out.println("firmware upgrade " + (device.driver().upgradeSystemFirmware(new File(args.get(0))) ? "done" : "failed"));
   }

   /**
    * reboot: reboots the device.
    */
   static void reboot(Device device, List<String> args)
   {
      device.driver().reboot();
      System.out.println("reboot requested");
   }

   /**
    * backup FILE: writes the device's backup to FILE.
    */
   static void backup(Device device, List<String> args) throws IOException
   {
      FileAttachment backup = device.driver().getDeviceBackup();
      Files.write(Paths.get(args.get(0)), backup.getData());
      System.out.printf("backup %s (%s): %d bytes to %s%n", backup.getName(), backup.getContentType(), backup.getData().length, args.get(0));
   }

   /**
    * restore FILE: restores the device from FILE.
    */
   static void restore(Device device, List<String> args) throws IOException
   {
      System.out.println("restore " + (device.driver().restore(Files.readAllBytes(Paths.get(args.get(0)))) ? "done" : "failed"));
   }

   /**
    * recordings [FROM TO]: the recordings of the first camera's video sources on the device's edge
    * storage, between two ISO times (the last day by default).
    */
   static void recordings(Device device, List<String> args)
   {
      EdgeStorage storage = device.driver().getEdgeStorage().orElseThrow(() -> new IllegalStateException("No edge storage"));
      DateTime to = args.size() > 1 ? DateTime.parse(args.get(1)) : DateTime.now();
      DateTime from = args.size() > 0 ? DateTime.parse(args.get(0)) : to.minusDays(1);
      List<DataSource> sources = new ArrayList<>(camera(device).getVideoDataSources());
      List<Recording> recordings = storage.getRecordings(RecordingQueryOptions.builder().startTime(from).endTime(to).dataSources(sources).build());
      recordings.forEach(recording -> System.out.println("recording " + recording));
      System.out.printf("%d recording(s)%n", recordings.size());
   }

   /**
    * replay [seconds]: replays the first camera's first video source and the first audio input's
    * source from the start of the first recording of the last day, for that many seconds, and
    * prints the packets and buffers that come with their recorded times.
    */
   static void replay(Device device, List<String> args) throws Exception
   {
      int seconds = intArg(args, 0, 3);
      EdgeStorage storage = device.driver().getEdgeStorage().orElseThrow(() -> new IllegalStateException("No edge storage"));
      VideoDataSource video = camera(device).getVideoDataSources().get(0);
      DateTime now = DateTime.now();
      Recording recording = storage.getRecordings(RecordingQueryOptions.builder().startTime(now.minusDays(1)).endTime(now)
            .dataSources(ImmutableList.of(video)).build()).stream().findFirst().orElseThrow(() -> new IllegalStateException("No recording"));
      System.out.println("replay of " + recording);
      List<DataSource> sources = new ArrayList<>(ImmutableList.of(video));
      device.driver().getAudioInputDevices().stream().flatMap(input -> input.getDataSources().stream()).findFirst().ifPresent(sources::add);
      List<ReplayControl> controls = new ArrayList<>();
      List<AtomicInteger> counts = new ArrayList<>();
      for (DataSource source : sources)
      {
         ReplayControl control = storage.getReplayControl(source, recording.getStartTime())
               .orElseThrow(() -> new IllegalStateException("No replay of " + source.getId()));
         AtomicInteger count = new AtomicInteger();
         CountDownLatch shown = new CountDownLatch(5);
         if (control instanceof VideoDataSource)
         {
            ((VideoDataSource) control).setRTPReceiver(new RTPReceiver()
            {
               @Override
               public void newRTPPacket(RTPPacket packet)
               {
                  print(count, 5, shown, "video packet", String.format("track %d, %d bytes, recorded %s", packet.getTrackNumber(),
                        packet.getData().remaining(), packet.getDateTime()));
               }

               @Override
               public void setClockRate(int clockRate)
               {
               }
            });
         }
         else
         {
            ((AudioDataSource) control).setAudioReceiver(data -> print(count, 5, shown, "audio buffer",
                  String.format("%d bytes, recorded %s", data.getData().remaining(), data.getDateTime())));
         }
         control.resume();
         controls.add(control);
         counts.add(count);
      }
      TimeUnit.SECONDS.sleep(seconds);
      controls.forEach(ReplayControl::stop);
      for (int i = 0; i < controls.size(); i++)
      {
         System.out.printf("%s replay of %s: %d received in %d s%n", sources.get(i).getType(), sources.get(i).getId(), counts.get(i).get(), seconds);
      }
      if (counts.stream().anyMatch(count -> count.get() == 0))
      {
         throw new IllegalStateException("Replay stopped coming");
      }
   }

   /**
    * isAuthenticated, or "not reported" for a driver that does not offer it.
    */
   private static String authenticated(DeviceDriver driver)
   {
      try
      {
         return Boolean.toString(driver.isAuthenticated());
      }
      catch (UnsupportedOperationException e)
      {
         return "not reported";
      }
   }

   /**
    * The PTZ position, or "not reported" for a controller that does not read it.
    */
   private static Object position(PTZController ptz)
   {
      return ptz.getCapabilities().contains(Capabilities.GET_POSITION) ? ptz.getPosition() : "not reported";
   }

   private static CameraDevice camera(Device device)
   {
      return device.driver().getCameraDevices().get(0);
   }

   private static Object settingValue(String text)
   {
      if (text.matches("\\d+x\\d+"))
      {
         return Resolution.valueOf(text);
      }
      return text.matches("-?\\d+") ? (Object) Integer.valueOf(text) : text;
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
