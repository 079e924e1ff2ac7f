/*
 * Runs AxisDriverFactory against two AxisDevice servers that are started once for the whole class:
 * a one-channel PTZ camera and a two-channel encoder, each on its own loopback address and both
 * requiring the same credentials. The factory gets a HostEnvironment and is activated before any
 * test runs, and it is deactivated before the environment and the servers close. Each test gets an
 * initialized driver from the driver helper and closes it at the end. The servers are static and
 * shared, so a test that changes device state, such as an encoder channel's video, sets it back
 * before it finishes.
 */
package com.meldavik.camera.driver.axis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.camera.driver.api.PTZPreset;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.MotionEvent;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.camera.driver.rtsp.RtpPackets;
import com.meldavik.vms.discovery.ssdp.SSDPDiscoveredDeviceInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.device.axis.AxisDevice;
import stubs.host.HostEnvironment;

/**
 * The Axis driver's jobs, its factory activated as the example host does, against the Axis
 * stand-in: a PTZ camera and a two-source encoder on loopback addresses.
 */
class AxisDriverTest {

    private static final String CAMERA_IP = "127.0.0.31";
    private static final String ENCODER_IP = "127.0.0.32";
    /**
     * No server is started on this address, so a probe of it must fail.
     */
    private static final String NOTHING_IP = "127.0.0.39";
    /**
     * These match the credentials set on both servers in start; the UPnP test shows that any other
     * pair is refused when init runs.
     */
    private static final Optional<Credentials> CREDENTIALS = Optional.of(new Credentials("root", "pass"));

    private static HostEnvironment env;
    private static AxisDriverFactory factory;
    private static AxisDevice camera;
    private static AxisDevice encoder;

    @BeforeAll
    static void start() throws Exception {
        // The last argument matches the number of camera devices the driver reports: the encoder,
        // built with 2, yields two cameras in the UPnP test.
        camera = new AxisDevice(InetAddress.getByName(CAMERA_IP), 80, "Q6155-E", 1);
        camera.setCredentials("root", "pass");
        camera.start();
        encoder = new AxisDevice(InetAddress.getByName(ENCODER_IP), 80, "M7104", 2);
        encoder.setCredentials("root", "pass");
        encoder.start();
        // The environment must exist and be handed to the factory before activate, since the
        // factory is used only after activation.
        env = new HostEnvironment(InetAddress.getLoopbackAddress());
        factory = new AxisDriverFactory();
        factory.setDriverEnvironment(env);
        factory.activate();
    }

    @AfterAll
    static void stop() {
        // Teardown runs in the reverse order of setup: the factory stops before the environment
        // and servers it used are closed.
        factory.deactivate();
        env.close();
        camera.close();
        encoder.close();
    }

    /**
     * getDeviceDriver only builds the driver; init has to run before cameras, streams or events
     * are used.
     */
    private static DeviceDriver driver(String ip, Optional<Credentials> credentials) throws Exception {
        DeviceDriver driver = factory.getDeviceDriver(InetAddress.getByName(ip), credentials);
        driver.init();
        return driver;
    }

    @Test
    void probeAcceptsAnAxisDeviceAndOneThatAsksForCredentials() throws Exception {
        assertTrue(factory.supportsDevice(InetAddress.getByName(CAMERA_IP), CREDENTIALS));
        // With no credentials the probe still accepts the camera, because a device that asks for
        // credentials counts as supported.
        assertTrue(factory.supportsDevice(InetAddress.getByName(CAMERA_IP), Optional.empty()));
        assertFalse(factory.supportsDevice(InetAddress.getByName(NOTHING_IP), Optional.empty()));
    }

    @Test
    void probeUpnpReadsTheDescriptionAndMakesADriver() throws Exception {
        // The description URI sits on the encoder's address, so the probe reads the UPnP
        // description from the device that answered.
        SSDPDiscoveredDeviceInfo discovered = new SSDPDiscoveredDeviceInfo(InetAddress.getByName(ENCODER_IP),
                URI.create("http://" + ENCODER_IP + "/upnp/rootdesc.xml"));
        assertTrue(factory.supportsDevice(discovered, CREDENTIALS));
        DeviceDriver driver = factory.getDeviceDriver(discovered, CREDENTIALS);
        // The model number is read before init, so it comes from the UPnP description rather than
        // from an authenticated query.
        assertEquals("M7104", driver.getDeviceInformation().getModelNumber());
        driver.init();
        assertEquals(2, driver.getCameraDevices().size());
        driver.close();

        // Wrong credentials don't stop getDeviceDriver; the refusal appears only when init
        // contacts the device and throws UnAuthorizedException.
        DeviceDriver refused = factory.getDeviceDriver(discovered, Optional.of(new Credentials("root", "wrong")));
        assertThrows(UnAuthorizedException.class, refused::init);
        refused.close();
    }

    @Test
    void infoReadsTheDeviceAndItsStreamProfiles() throws Exception {
        DeviceDriver driver = driver(CAMERA_IP, CREDENTIALS);
        assertEquals("Q6155-E", driver.getDeviceInformation().getModelNumber());
        assertEquals("9.80.1", driver.getDeviceInformation().getFirmwareVersion());
        assertEquals("AC:CC:8E:00:00:1F", driver.getDeviceInformation().getMacAddress());
        CameraDevice cam = driver.getCameraDevices().get(0);
        // A camera's id is the device id plus its channel number, so the first camera ends in
        // ":1".
        assertEquals(driver.getDeviceInformation().getId() + ":1", cam.getId());
        // The list preserves the device's profile order, the larger profile first.
        assertEquals("[H264 320x240, H264 160x120]", cam.getVideoDataSources().stream()
                .map(s -> s.getVideoEncoderConfiguration().getFormat() + " " + s.getVideoEncoderConfiguration().getResolution())
                .collect(Collectors.toList()).toString());
        driver.close();
    }

    @Test
    void videoStreamsFromTheStreamProfile() throws Exception {
        DeviceDriver driver = driver(CAMERA_IP, CREDENTIALS);
        VideoDataSource source = driver.getCameraDevices().get(0).getVideoDataSources().get(0);
        // The test passes once 10 RTP packets arrive within 10 seconds; the latch counts one per
        // packet.
        CountDownLatch packets = new CountDownLatch(10);
        // initialize runs before the receiver is set, so packets have somewhere to go once the
        // stream starts.
        source.initialize();
        source.setRTPReceiver(RtpPackets.receiver(packet -> packets.countDown()));
        assertTrue(packets.await(10, TimeUnit.SECONDS));
        // The receiver is cleared before close so that no packet reaches it after the driver shuts
        // down.
        source.clearRTPReceiver();
        driver.close();
    }

    @Test
    void snapshotComesFromTheCameraOfItsChannel() throws Exception {
        DeviceDriver driver = driver(ENCODER_IP, CREDENTIALS);
        // With no resolution asked for, the snapshot is 640x480; the two channels' images differ
        // at pixel (0,0), which shows each camera reads its own channel.
        BufferedImage first = image(driver.getCameraDevices().get(0).getSnapShot(Optional.empty()));
        BufferedImage second = image(driver.getCameraDevices().get(1).getSnapShot(Optional.empty()));
        assertEquals(640, first.getWidth());
        assertEquals(480, first.getHeight());
        assertNotEquals(first.getRGB(0, 0), second.getRGB(0, 0));
        assertEquals(320, image(driver.getCameraDevices().get(0).getSnapShot(Optional.of(new Resolution(320, 240)))).getWidth());
        driver.close();
    }

    /**
     * Copies the bytes left in the buffer into an array for ImageIO; reading moves the buffer's
     * position to its limit, so each buffer is read once.
     */
    private static BufferedImage image(ByteBuffer jpeg) throws Exception {
        byte[] bytes = new byte[jpeg.remaining()];
        jpeg.get(bytes);
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    @Test
    void encoderChannelsAskTheDeviceWhetherTheyHaveVideo() throws Exception {
        DeviceDriver driver = driver(ENCODER_IP, CREDENTIALS);
        // Camera index 1 is channel 2; switching off channel 2's video makes only that camera
        // report offline, and the first stays online.
        assertTrue(driver.getCameraDevices().get(1).isOnline());
        encoder.setVideoActive(2, false);
        assertFalse(driver.getCameraDevices().get(1).isOnline());
        assertTrue(driver.getCameraDevices().get(0).isOnline());
        // Restores channel 2's video, because the encoder is shared with the other tests.
        encoder.setVideoActive(2, true);
        driver.close();
    }

    @Test
    void ptzMovesToAPositionAndAtAVelocity() throws Exception {
        DeviceDriver driver = driver(CAMERA_IP, CREDENTIALS);
        PTZController ptz = driver.getCameraDevices().get(0).getPTZController();
        // The camera's pan range begins at -180.
        assertEquals(-180, ptz.getPositionLimits().getPanLimits().getMin());
        ptz.setPosition(new PTZPosition(Optional.of(10), Optional.of(-20), Optional.of(300)));
        PTZPosition position = ptz.getPosition();
        assertEquals("10 -20 300", position.getX().get() + " " + position.getY().get() + " " + position.getZ().get());
        // Panning at speed 100 for 300 ms, starting from pan 10, has to move the camera past pan
        // 20 before the stop command.
        ptz.setVelocity(Optional.of(100), Optional.of(0), Optional.of(0));
        TimeUnit.MILLISECONDS.sleep(300);
        ptz.setVelocity(Optional.of(0), Optional.of(0), Optional.of(0));
        assertTrue(ptz.getPosition().getX().get() > 20);
        driver.close();
    }

    @Test
    void presetsAreListedAndTriggeredByName() throws Exception {
        DeviceDriver driver = driver(CAMERA_IP, CREDENTIALS);
        PTZController ptz = driver.getCameraDevices().get(0).getPTZController();
        // Presets are listed by name, in the device's order, and the name is the id that
        // triggerPreset takes.
        assertEquals("[Home, Door]", ptz.getPTZPresets().stream().map(PTZPreset::getId).collect(Collectors.toList()).toString());
        ptz.triggerPreset("Door");
        // The Door preset leaves the camera at tilt -10.
        assertEquals(-10, ptz.getPosition().getY().get());
        driver.close();
    }

    @Test
    void eventsOfTheDeviceReachTheReceiver() throws Exception {
        DeviceDriver driver = driver(CAMERA_IP, CREDENTIALS);
        BlockingQueue<Event> events = new LinkedBlockingQueue<>();
        driver.subscribeForEvents(events::add);
        // Motion on input 0 arrives as an active MotionEvent whose source id is the first camera's
        // id.
        camera.setMotion(0, true);
        MotionEvent motion = assertInstanceOf(MotionEvent.class, events.poll(5, TimeUnit.SECONDS));
        assertTrue(motion.isActive());
        assertEquals(driver.getCameraDevices().get(0).getId(), motion.getSourceId());
        // Input 1 going low arrives as an inactive AlarmEvent carrying index 1.
        camera.setInput(1, false);
        AlarmEvent alarm = assertInstanceOf(AlarmEvent.class, events.poll(5, TimeUnit.SECONDS));
        assertFalse(alarm.isActive());
        assertEquals(1, alarm.getAlarmIndex());
        driver.close();
    }

    @Test
    void unsubscribeRemovesTheRulesAndALaterSubscribeMakesThemAgain() throws Exception {
        DeviceDriver driver = driver(CAMERA_IP, CREDENTIALS);
        BlockingQueue<Event> events = new LinkedBlockingQueue<>();
        driver.subscribeForEvents(events::add);
        // Subscribing creates 6 action rules on the device. Unsubscribing deletes all of them, and
        // subscribing again makes exactly 6, not 12, so the rules never pile up.
        assertEquals(6, camera.getActionRules().size());
        driver.unsubscribeFromEvents();
        assertEquals(0, camera.getActionRules().size());
        driver.subscribeForEvents(events::add);
        assertEquals(6, camera.getActionRules().size());
        // Motion events still arrive after the second subscription, so the new rules deliver.
        camera.setMotion(0, false);
        assertInstanceOf(MotionEvent.class, events.poll(5, TimeUnit.SECONDS));
        driver.close();
        // Closing the driver deletes the rules as well, even without a call to
        // unsubscribeFromEvents.
        assertEquals(0, camera.getActionRules().size());
    }
}
