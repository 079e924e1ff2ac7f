/*
 * Tests the Arecont driver end to end. Each test starts stub devices on its own loopback address,
 * makes a driver through the factory, and checks what init, refresh, streaming, snapshots and
 * events give. The factory is activated fresh before every test through Components, with
 * baseRtpMulticastPort set to 5000. Everything a test opens goes to the front of one list, so
 * teardown closes drivers before the devices they talk to, then deactivates components and closes
 * the host environment. packets() is the common way to pull RTP packets and also checks the clock
 * rate.
 */
package com.meldavik.camera.driver.arecont;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDescription;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.RTPPacket;
import com.meldavik.camera.driver.api.RTPReceiver;
import com.meldavik.camera.driver.rtsp.RtpPackets;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.event.MotionEvent;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.device.arecont.ArecontDevice;
import stubs.host.Components;
import stubs.host.HostEnvironment;

/**
 * The Arecont driver's jobs, its factory activated as the example host activates it, against the
 * Arecont stand-in on loopback addresses 127.0.0.21-29 (ports 80 and 554).
 */
class ArecontDriverTest
{
   /**
    * The user name and password the tests put on devices that ask for authorization.
    */
   private static final Optional<Credentials> ADMIN = Optional.of(new Credentials("admin", "secret"));

   private final HostEnvironment env = new HostEnvironment(InetAddress.getLoopbackAddress());
   private final Components components = new Components();
   /**
    * Kept newest first because items are inserted at index 0, so closing in list order shuts each
    * driver before the device made earlier.
    */
   private final List<AutoCloseable> opened = new ArrayList<>();
   private ArecontDriverFactory factory;

   @BeforeEach
   void activate() throws Exception
   {
      factory = new ArecontDriverFactory();
      factory.setDriverEnvironment(env);
      components.activate(factory, "activate", "deactivate", Map.of("baseRtpMulticastPort", "5000"));
   }

   @AfterEach
   void close() throws Exception
   {
      for (AutoCloseable closeable : opened)
      {
         closeable.close();
      }
      components.deactivateAll();
      env.close();
   }

   private ArecontDevice device(String ip, String model, int sensors) throws Exception
   {
      ArecontDevice device = new ArecontDevice(InetAddress.getByName(ip), model, sensors);
      device.start();
      // A device is added before the drivers made after it, so it ends up behind them and is
      // closed later.
      opened.add(0, device);
      return device;
   }

   private DeviceDriver driver(String ip, Optional<Credentials> credentials) throws Exception
   {
      DeviceDriver driver = factory.getDeviceDriver(InetAddress.getByName(ip), credentials);
      // close is registered before init, so a driver whose init throws is still closed at
      // teardown.
      opened.add(0, driver::close);
      driver.init();
      return driver;
   }

   /**
    * Streams a source until some RTP packets came, and gives them.
    */
   private static List<RTPPacket> packets(VideoDataSource source, int count) throws InterruptedException
   {
      BlockingQueue<RTPPacket> packets = new LinkedBlockingQueue<>();
      List<Integer> clockRates = new ArrayList<>();
      // initialize comes before the receiver is set. Packets may arrive asynchronously, so they
      // pass through a blocking queue that the loop below polls.
      source.initialize();
      source.setRTPReceiver(new RTPReceiver()
      {
         @Override
         public void newRTPPacket(RTPPacket packet)
         {
            packets.add(packet);
         }

         @Override
         public void setClockRate(int clockRate)
         {
            clockRates.add(clockRate);
         }
      });
      List<RTPPacket> received = new ArrayList<>();
      for (int i = 0; i < count; i++)
      {
         // Each packet gets up to 10 seconds. A timeout yields null and fails with its index, e.g.
         // "RTP packet 3".
         RTPPacket packet = packets.poll(10, TimeUnit.SECONDS);
         assertNotNull(packet, "RTP packet " + i);
         received.add(packet);
      }
      source.clearRTPReceiver();
      // The receiver must have been told the clock rate exactly once, and the value must be 90000,
      // the RTP clock used for video.
      assertEquals(List.of(90000), clockRates);
      return received;
   }

   @Test
   void probeAsksForAnRtspModelAndDeactivationClosesTheClient() throws Exception
   {
      ArecontDevice device = device("127.0.0.21", "AV2115DN", 1);
      InetAddress ip = InetAddress.getByName("127.0.0.21");
      // The probe needs no credentials here. It depends on the device's model parameter: "2116" is
      // refused and "2115" is accepted.
      assertTrue(factory.supportsDevice(ip, Optional.empty()));
      device.setParameter("model", "2116");
      assertFalse(factory.supportsDevice(ip, Optional.empty()));
      device.setParameter("model", "2115");
      // The model is accepted again, so the refused probe that follows can only come from
      // deactivation.
      components.deactivateAll();
      assertFalse(factory.supportsDevice(ip, Optional.empty()));
   }

   @Test
   void describesOneDriverAndRefusesDiscoveredDevices()
   {
      // The factory offers exactly one description: a fixed id, version 2, and one supported entry
      // covering all camera models.
      DriverDescription description = factory.getProvidedDriverDescriptions().get(0);
      assertEquals(UUID.fromString("92bf6f20-ec80-4e12-ace8-4aa0e0094afe"), description.getDriverId());
      assertEquals(2, description.getDriverVersion());
      assertEquals("Arecont Vision", description.getName());
      DeviceDescription supported = description.getSupportedDevices().get(0);
      assertEquals("All", supported.getModels());
      assertEquals(DeviceTypeEnum.CAMERA, supported.getDeviceType());
      assertTrue(factory.canCreateDriver(description.getDriverId()));
      assertFalse(factory.canCreateDriver(UUID.randomUUID()));

      DiscoveredDevice discovered = new DiscoveredDevice()
      {
         @Override
         public InetAddress getIp()
         {
            return InetAddress.getLoopbackAddress();
         }

         @Override
         public DiscoveryProtocolType getDiscoveryProtocol()
         {
            return DiscoveryProtocolType.SSDP;
         }
      };
      // A device found by discovery, here over SSDP, is not supported, and asking the factory for
      // its driver throws instead of returning one.
      assertFalse(factory.supportsDevice(discovered, Optional.empty()));
      assertThrows(UnsupportedOperationException.class, () -> factory.getDriver(discovered, Optional.empty()));
   }

   @Test
   void initBuildsTwoSourcesPerSensorAndRefreshReadsTheDeviceAgain() throws Exception
   {
      ArecontDevice device = device("127.0.0.22", "AV2115DN", 1);
      // With rate limiting on, the reported bit rate is the device's limit, 1000.
      device.setParameter("ratelimit_mode", "on");
      DeviceDriver driver = driver("127.0.0.22", Optional.empty());

      DeviceInformation info = driver.getDeviceInformation();
      assertEquals("Arecont", info.getVendor());
      assertEquals("AV2115DN", info.getModelNumber());
      assertEquals("65181", info.getFirmwareVersion());
      // The driver id is a name-based UUID of the MAC text. Cameras and sources extend it:
      // "<id>:1" for the first sensor, then ":video:1" for full resolution and ":video:2" for
      // half.
      assertEquals(UUID.nameUUIDFromBytes(info.getMacAddress().getBytes()).toString(), info.getId());
      assertEquals(1, driver.getCameraDevices().size());
      CameraDevice camera = driver.getCameraDevices().get(0);
      assertEquals(info.getId() + ":1", camera.getId());
      VideoDataSource full = camera.getVideoDataSources().get(0);
      VideoDataSource half = camera.getVideoDataSources().get(1);
      assertEquals(info.getId() + ":1:video:1", full.getId());
      assertEquals(info.getId() + ":1:video:2", half.getId());
      assertEquals(new Resolution(320, 240), full.getVideoEncoderConfiguration().getResolution());
      assertEquals(new Resolution(160, 120), half.getVideoEncoderConfiguration().getResolution());
      assertEquals(25f, full.getVideoEncoderConfiguration().getFramerate());
      // With rate limiting on, the limit is the bit rate.
      assertEquals(1000, full.getVideoEncoderConfiguration().getBitsPerSecond());
      // The ssn value changes between runs, so the URLs are matched by pattern; qp=16 and sei=on
      // are the same for both resolutions.
      assertTrue(full.getRtspEndpoint().toString().matches("rtsp://127\\.0\\.0\\.22:554/h264\\.sdp\\?res=full&qp=16&ssn=\\d+&sei=on"));
      assertTrue(half.getRtspEndpoint().toString().matches("rtsp://127\\.0\\.0\\.22:554/h264\\.sdp\\?res=half&qp=16&ssn=\\d+&sei=on"));

      device.setParameter("fwversion", "65200");
      // refresh reads the device again, so the new firmware shows instead of the value read at
      // init.
      driver.refresh();
      assertEquals("65200", driver.getDeviceInformation().getFirmwareVersion());

      // Not offered by these cameras.
      assertTrue(camera.getCapabilities().isEmpty());
      assertThrows(UnsupportedOperationException.class, camera::getPTZController);
      assertThrows(UnsupportedOperationException.class, camera::getFocusIrisController);
      assertTrue(driver.getAudioInputDevices().isEmpty());
      assertTrue(driver.getAlarmInputs().isEmpty());
      assertTrue(driver.getRelayOutputs().isEmpty());
      assertThrows(UnsupportedOperationException.class, () -> driver.setRelayOutputState("1", IOState.ACTIVE));
   }

   @Test
   void withoutSensorCountTheModelGivesTheSensorsEachOnItsOwnPath() throws Exception
   {
      ArecontDevice device = device("127.0.0.23", "AV8185DN", 4);
      // With sensorcount set to null, the four cameras can only come from the model name; sensor n
      // streams from path h264.sdp<n>.
      device.setParameter("sensorcount", null);
      DeviceDriver driver = driver("127.0.0.23", Optional.empty());

      assertEquals(4, driver.getCameraDevices().size());
      VideoDataSource fourth = driver.getCameraDevices().get(3).getVideoDataSources().get(0);
      assertTrue(fourth.getRtspEndpoint().toString().startsWith("rtsp://127.0.0.23:554/h264.sdp4?res=full"));
      // Each sensor has a path of its own, so its packets carry track 1, not the sensor number.
      assertEquals(1, packets(fourth, 1).get(0).getTrackNumber());
   }

   @Test
   void videoComesOverTheRtspConnectionWithDigestAuthorization() throws Exception
   {
      // The device asks for Basic or Digest; the RTSP client answers Digest where it may.
      ArecontDevice device = device("127.0.0.24", "AV2115DN", 1);
      // With credentials set, the device requires authorization on its requests, and the driver is
      // made with the matching ADMIN pair.
      device.setCredentials("admin", "secret");
      DeviceDriver driver = driver("127.0.0.24", ADMIN);

      for (RTPPacket packet : packets(driver.getCameraDevices().get(0).getVideoDataSources().get(1), 30))
      {
         assertEquals(1, packet.getTrackNumber());
         assertNotNull(packet.getDateTime());
         // The second RTP header byte holds the marker bit and the 7-bit payload type, and 96 is
         // the dynamic type in use. position() is added because the packet's data need not start
         // at index 0.
         assertEquals(96, packet.getData().get(packet.getData().position() + 1) & 0x7F);
      }
   }

   @Test
   void videoComesOverUdpFromADeviceThatRefusesInterleaving() throws Exception
   {
      ArecontDevice device = device("127.0.0.25", "AV2115DN", 1);
      // The RTSP server refuses interleaved TCP, so the 30 packets must come over UDP.
      device.getRtspServer().setInterleaved(false);
      DeviceDriver driver = driver("127.0.0.25", Optional.empty());

      assertEquals(30, packets(driver.getCameraDevices().get(0).getVideoDataSources().get(0), 30).size());
   }

   @Test
   void snapshotIsTheHalfResolutionJpeg() throws Exception
   {
      device("127.0.0.26", "AV2115DN", 1);
      DeviceDriver driver = driver("127.0.0.26", Optional.empty());

      // 320x240 is requested, yet the image is 160x120: the driver answers with the
      // half-resolution JPEG.
      ByteBuffer snapshot = driver.getCameraDevices().get(0).getSnapShot(Optional.of(new Resolution(320, 240)));
      byte[] bytes = new byte[snapshot.remaining()];
      snapshot.get(bytes);
      BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
      assertEquals(160, image.getWidth());
      assertEquals(120, image.getHeight());
   }

   @Test
   void motionSeiInTheVideoBecomesMotionEventsOnEachChange() throws Exception
   {
      ArecontDevice device = device("127.0.0.27", "AV2115DN", 1);
      DeviceDriver driver = driver("127.0.0.27", Optional.empty());
      BlockingQueue<Event> events = new LinkedBlockingQueue<>();
      driver.subscribeForEvents(events::add);
      CameraDevice camera = driver.getCameraDevices().get(0);
      VideoDataSource source = camera.getVideoDataSources().get(0);
      source.initialize();
      // Video must flow for motion to be seen, since the driver reads it from SEI in the stream;
      // the receiver throws the packets away.
      source.setRTPReceiver(RtpPackets.receiver(packet -> { }));

      device.setMotion(true);
      // Each change yields one event within 10 seconds, with the camera's id as both source and
      // device.
      MotionEvent on = assertInstanceOf(MotionEvent.class, events.poll(10, TimeUnit.SECONDS));
      assertTrue(on.isActive());
      assertEquals(camera.getId(), on.getSourceId());
      assertEquals(camera.getId(), on.getDeviceId());
      device.setMotion(false);
      MotionEvent off = assertInstanceOf(MotionEvent.class, events.poll(10, TimeUnit.SECONDS));
      assertFalse(off.isActive());
      // An empty queue after 300 ms of quiet shows that the last state is not repeated.
      TimeUnit.MILLISECONDS.sleep(300);
      assertTrue(events.isEmpty(), "one event a change");
      source.clearRTPReceiver();
      driver.unsubscribeFromEvents();
   }

   @Test
   void initFailsUnauthorizedWithoutCredentialsAndNamesTheDeviceWithoutAMac() throws Exception
   {
      ArecontDevice device = device("127.0.0.28", "AV2115DN", 1);
      device.setCredentials("admin", "secret");
      InetAddress ip = InetAddress.getByName("127.0.0.28");
      // Made directly instead of through driver() because init is expected to throw; its close is
      // still registered.
      DeviceDriver unauthorized = factory.getDeviceDriver(ip, Optional.empty());
      opened.add(0, unauthorized::close);
      assertThrows(UnAuthorizedException.class, unauthorized::init);
      // The probe with credentials still accepts the device whose init failed without them.
      assertTrue(factory.supportsDevice(ip, ADMIN));

      // An empty mac leaves nothing to build the id from, so init fails with a DriverException
      // whose cause names the address.
      device.setParameter("mac", "");
      DeviceDriver withoutMac = factory.getDeviceDriver(ip, ADMIN);
      opened.add(0, withoutMac::close);
      DriverException e = assertThrows(DriverException.class, withoutMac::init);
      assertEquals("Unable to retrieve MAC Address from '127.0.0.28', can't generate unique ID.", e.getCause().getMessage());
   }
}
