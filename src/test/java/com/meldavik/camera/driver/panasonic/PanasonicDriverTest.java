/*
 * Runs PanasonicDriverFactory against a PanasonicCamera server, each test on its own loopback
 * address. camera(ip, auth) sets credentials only when auth is true and stores presets 1 and 3,
 * with 1 as home, before starting the server. It then activates the factory through Components
 * with activate, deactivate and update methods, so a later modifyAll can feed new configuration
 * through update. Teardown deactivates the components and then closes the camera and the
 * environment, so every test has to call camera first.
 */
package com.meldavik.camera.driver.panasonic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.AudioData;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.AudioFormat;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.camera.driver.api.PTZPreset;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.rtsp.RtpPackets;
import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.MotionEvent;
import com.meldavik.vms.discovery.ssdp.SSDPDiscoveredDeviceInfo;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.device.panasonic.PanasonicCamera;
import stubs.host.Components;
import stubs.host.HostEnvironment;

/**
 * The Panasonic driver's jobs, its factory activated as the example host activates it, against the
 * camera stand-in on loopback addresses; most with credentials the stand-in asks for.
 */
class PanasonicDriverTest {

    private static final Optional<Credentials> ADMIN = Optional.of(new Credentials("admin", "secret"));

    private final HostEnvironment env = new HostEnvironment(InetAddress.getLoopbackAddress());
    private final Components components = new Components();
    private PanasonicDriverFactory factory;
    private PanasonicCamera camera;

    @AfterEach
    void close() {
        components.deactivateAll();
        camera.close();
        env.close();
    }

    /**
     * Presets and the home preset are stored before start, so the driver sees them on its first
     * query; the server is kept in the field and also returned.
     */
    private PanasonicCamera camera(String ip, boolean auth) throws Exception {
        camera = new PanasonicCamera(InetAddress.getByName(ip));
        if (auth) {
            camera.setCredentials("admin", "secret");
        }
        camera.setPreset(1, "Door", 90, 10, 100);
        camera.setPreset(3, "Lobby", 180, -20, 300);
        camera.setHomePreset(1);
        camera.start();
        factory = new PanasonicDriverFactory();
        factory.setDriverEnvironment(env);
        // The third method name, update, receives the configuration that components.modifyAll
        // sends later.
        components.activate(factory, "activate", "deactivate", "update", ImmutableMap.of());
        return camera;
    }

    private DeviceDriver driver(String ip, Optional<Credentials> credentials) throws Exception {
        DeviceDriver driver = factory.getDeviceDriver(InetAddress.getByName(ip), credentials);
        driver.init();
        return driver;
    }

    @Test
    void probeAcceptsTheCameraOnlyWithItsCredentials() throws Exception {
        camera("127.0.0.51", true);
        InetAddress ip = InetAddress.getByName("127.0.0.51");
        assertTrue(factory.supportsDevice(ip, ADMIN));
        assertFalse(factory.supportsDevice(ip, Optional.of(new Credentials("admin", "wrong"))));
        // The factory can create a driver for the id of the first driver description it provides.
        assertTrue(factory.canCreateDriver(factory.getProvidedDriverDescriptions().get(0).getDriverId()));

        // discovered: the description its SSDP answer names
        SSDPDiscoveredDeviceInfo discovered = new SSDPDiscoveredDeviceInfo(ip, URI.create("http://127.0.0.51/upnp/description.xml"));
        assertTrue(factory.supportsDevice(discovered, ADMIN));
        // The model number is read without init, from the description whose URI the SSDP answer
        // gives.
        assertEquals("CAM-SIM1", factory.getDeviceDriver(discovered, ADMIN).getDeviceInformation().getModelNumber());
    }

    @Test
    void infoWithoutCredentialsGivesTheDeviceBothStreamsAndTheAudioInput() throws Exception {
        // This server has no credentials set, so a driver with empty credentials can init and read
        // everything.
        camera("127.0.0.52", false);
        DeviceDriver driver = driver("127.0.0.52", Optional.empty());
        // The device id is a name-based UUID of the MAC string's bytes.
        String id = UUID.nameUUIDFromBytes("00:80:45:00:00:34".getBytes()).toString();
        assertEquals(id, driver.getDeviceInformation().getId());
        assertEquals("CAM-SIM1", driver.getDeviceInformation().getModelNumber());
        // Source ids are the device id plus camera 1 and stream 1 or 2; dividing the bitrates by
        // 1000 gives 1024 and 512.
        assertEquals(ImmutableMap.of(id + ":1:1", 1024, id + ":1:2", 512), driver.getCameraDevices().get(0).getVideoDataSources().stream()
                .collect(Collectors.toMap(VideoDataSource::getId, s -> s.getVideoEncoderConfiguration().getBitsPerSecond() / 1000)));
        assertEquals(320, driver.getCameraDevices().get(0).getVideoDataSources().get(1).getVideoEncoderConfiguration().getResolution().width);
        AudioDataSource audio = driver.getAudioInputDevices().get(0).getDataSources().get(0);
        // The audio source id names audio input 1 and stream 1 under the device id.
        assertEquals(id + ":audio:1:stream:1", audio.getId());
    }


    @Test
    void videoStreamsEachStreamOverRtsp() throws Exception {
        camera("127.0.0.53", true);
        DeviceDriver driver = driver("127.0.0.53", ADMIN);
        // Each video stream, not just the first, has to deliver RTP on track 1.
        for (VideoDataSource video : driver.getCameraDevices().get(0).getVideoDataSources()) {
            assertEquals(1, RtpPackets.first(video).getTrackNumber());
        }
    }

    @Test
    void audioStreamsPcmuOverRtsp() throws Exception {
        camera("127.0.0.54", true);
        AudioDataSource audio = driver("127.0.0.54", ADMIN).getAudioInputDevices().get(0).getDataSources().get(0);
        BlockingQueue<AudioData> buffers = new LinkedBlockingQueue<>();
        // initialize has to run before getAudioFormat reports PCMU; start comes before the
        // receiver is set, and the first buffer has to arrive within 5 seconds with data in it.
        audio.initialize();
        assertEquals(AudioFormat.PCMU, audio.getAudioFormat());
        audio.start();
        audio.setAudioReceiver(buffers::add);
        assertTrue(buffers.poll(5, TimeUnit.SECONDS).getData().hasRemaining());
        audio.stop();
    }

    @Test
    void snapshotIsTakenAtTheResolutionAskedFor() throws Exception {
        camera("127.0.0.50", true);
        // Asking for 320x240 yields an image that decodes to width 320; array() needs an
        // array-backed buffer.
        ByteBuffer image = driver("127.0.0.50", ADMIN).getCameraDevices().get(0).getSnapShot(Optional.of(new Resolution(320, 240)));
        assertEquals(320, ImageIO.read(new ByteArrayInputStream(image.array())).getWidth());
    }

    @Test
    void keyframeIsAskedOfTheSourcesOwnStream() throws Exception {
        camera("127.0.0.55", true);
        DeviceDriver driver = driver("127.0.0.55", ADMIN);
        // Source index 1 is stream 2, so only stream 2's key-frame counter goes up.
        driver.getCameraDevices().get(0).getVideoDataSources().get(1).requestSynchronizationPoint();
        assertEquals(0, camera.keyFrameRequests(1));
        assertEquals(1, camera.keyFrameRequests(2));
    }

    @Test
    void transportSetsEachStreamsDeliveryMode() throws Exception {
        camera("127.0.0.56", true);
        DeviceDriver driver = driver("127.0.0.56", ADMIN);
        // MULTICAST switches both streams to "multi", and stream 2 still delivers RTP in that
        // mode; UNICAST then puts stream 2 back to "uni".
        driver.setTransportPreference(TransportPreference.MULTICAST);
        assertEquals("multi", camera.deliveryMode(1));
        assertEquals("multi", camera.deliveryMode(2));
        assertEquals(1, RtpPackets.first(driver.getCameraDevices().get(0).getVideoDataSources().get(1)).getTrackNumber());
        driver.setTransportPreference(TransportPreference.UNICAST);
        assertEquals("uni", camera.deliveryMode(2));
    }

    @Test
    void ptzMovesToAPositionAndAtAVelocity() throws Exception {
        camera("127.0.0.57", true);
        PTZController ptz = driver("127.0.0.57", ADMIN).getCameraDevices().get(0).getPTZController();
        ptz.setPosition(new PTZPosition(Optional.of(100), Optional.of(20), Optional.of(300)));
        assertEquals(new PTZPosition(Optional.of(100), Optional.of(20), Optional.of(300)), ptz.getPosition());
        // Panning at speed 256 for 200 ms, starting from 100, has to pass 100. After another 100
        // ms the server's pan has to equal the value read, which shows the stop command took
        // effect.
        ptz.setVelocity(Optional.of(256), Optional.of(0), Optional.of(0));
        TimeUnit.MILLISECONDS.sleep(200);
        ptz.setVelocity(Optional.of(0), Optional.of(0), Optional.of(0));
        int pan = ptz.getPosition().getX().get();
        assertTrue(pan > 100, "panned to " + pan);
        TimeUnit.MILLISECONDS.sleep(100);
        assertEquals(pan, camera.position()[0]);
    }

    @Test
    void presetsListEveryStoredPresetAndGoToIt() throws Exception {
        camera("127.0.0.58", true);
        // a preset with no name, past the names the camera lists
        camera.setPreset(5, "", 10, 10, 10);
        PTZController ptz = driver("127.0.0.58", ADMIN).getCameraDevices().get(0).getPTZController();
        // Ids have the form number:name, so unnamed preset 5 shows as "5:"; preset 1 is flagged as
        // home.
        assertEquals("[1:Door (home), 3:Lobby, 5:]", ptz.getPTZPresets().stream()
                .map(p -> p.getId() + (p.isHomePreset() ? " (home)" : "")).collect(Collectors.toList()).toString());
        // triggerPreset takes the full id, number and name together.
        ptz.triggerPreset("3:Lobby");
        assertArrayEquals(new int[] {180, -20, 300}, camera.position());
        // Triggering the listed home preset directly moves the camera to preset 1's position.
        ptz.getPTZPresets().stream().filter(PTZPreset::isHomePreset).findFirst().get().trigger();
        assertArrayEquals(new int[] {90, 10, 100}, camera.position());
    }

    @Test
    void eventsCarryAlarmsAndMotionUntilUnsubscribed() throws Exception {
        camera("127.0.0.59", true);
        DeviceDriver driver = driver("127.0.0.59", ADMIN);
        BlockingQueue<Event> events = new LinkedBlockingQueue<>();
        driver.subscribeForEvents(events::add);
        // Alarm 1 going active arrives as an AlarmEvent whose source is the device id; motion, in
        // contrast, carries the first camera's id.
        camera.alarm(1, true);
        AlarmEvent alarm = (AlarmEvent) events.poll(5, TimeUnit.SECONDS);
        assertTrue(alarm.isActive());
        assertEquals(Integer.valueOf(1), alarm.getAlarmIndex());
        assertEquals(driver.getDeviceInformation().getId(), alarm.getSourceId());
        camera.motion();
        Event motion = events.poll(5, TimeUnit.SECONDS);
        assertInstanceOf(MotionEvent.class, motion);
        assertEquals(driver.getCameraDevices().get(0).getId(), motion.getSourceId());
        camera.alarm(1, false);
        // The alarm going off again arrives as an inactive event.
        assertFalse(events.poll(5, TimeUnit.SECONDS).isActive());
        driver.unsubscribeFromEvents();
        // After unsubscribing, the server has no notification target left.
        assertNull(camera.notificationTarget());

        // normally closed inputs, from a configuration change on
        components.modifyAll(ImmutableMap.of("alarmsNormallyOpen", "false"));
        driver.subscribeForEvents(events::add);
        camera.alarm(2, true);
        assertTrue(events.poll(5, TimeUnit.SECONDS).isActive());
        // Alarm 2 produces one active event, and no other event is queued at that moment.
        assertTrue(events.isEmpty());
    }
}
