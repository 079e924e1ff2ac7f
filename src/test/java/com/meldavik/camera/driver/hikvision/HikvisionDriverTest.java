/*
 * Runs HikvisionDriverFactory against a HikvisionCamera server that asks for Digest
 * authentication. Every test gets a new environment and components holder, then calls camera(ip)
 * with its own loopback address. That starts the server and activates the factory through
 * Components, and the helpers build an initialized driver from it. Teardown deactivates the
 * components first and then closes the camera and the environment. camera(ip) must run first in
 * each test, because teardown dereferences the camera field.
 */
package com.meldavik.camera.driver.hikvision;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.EdgeStorage;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.camera.driver.api.RTPPacket;
import com.meldavik.camera.driver.api.Recording;
import com.meldavik.camera.driver.api.RecordingQueryOptions;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.rtsp.RtpPackets;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.vms.discovery.ssdp.SSDPDiscoveredDeviceInfo;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.device.hikvision.HikvisionCamera;
import stubs.host.Components;
import stubs.host.HostEnvironment;

/**
 * The Hikvision driver's jobs, its factory activated as the example host activates it, against the
 * camera stand-in (which asks for Digest authentication) on loopback addresses.
 */
class HikvisionDriverTest {

    private static final Optional<Credentials> ADMIN = Optional.of(new Credentials("admin", "secret"));

    /**
     * These are instance fields, so JUnit's default per-test instance gives each test its own
     * environment and components.
     */
    private final HostEnvironment env = new HostEnvironment(InetAddress.getLoopbackAddress());
    private final Components components = new Components();
    private HikvisionDriverFactory factory;
    private HikvisionCamera camera;

    @AfterEach
    void close() {
        components.deactivateAll();
        camera.close();
        env.close();
    }

    /**
     * The server's credentials are set before start, and the factory gets its environment before
     * Components activates it.
     */
    private void camera(String ip) throws Exception {
        camera = new HikvisionCamera(InetAddress.getByName(ip));
        camera.setCredentials("admin", "secret");
        camera.start();
        factory = new HikvisionDriverFactory();
        factory.setDriverEnvironment(env);
        // Components activates the factory with the names of its start and stop methods and an
        // empty configuration; deactivateAll in teardown reverses this.
        components.activate(factory, "start", "stop", ImmutableMap.of());
    }

    private DeviceDriver driver(String ip) throws Exception {
        DeviceDriver driver = factory.getDeviceDriver(InetAddress.getByName(ip), ADMIN);
        driver.init();
        return driver;
    }

    /**
     * Each call builds and initializes a new driver and returns only its first camera.
     */
    private CameraDevice cameraDevice(String ip) throws Exception {
        return driver(ip).getCameraDevices().get(0);
    }

    @Test
    void probeAcceptsCamerasOfApiVersion2WithTheirCredentialsAndFromDiscovery() throws Exception {
        camera("127.0.0.41");
        InetAddress ip = InetAddress.getByName("127.0.0.41");
        assertTrue(factory.supportsDevice(ip, ADMIN));
        // Wrong credentials fail the probe instead of throwing.
        assertFalse(factory.supportsDevice(ip, Optional.of(new Credentials("admin", "wrong"))));
        // Only the identity with device type IPDome and version 2.0 passes: an NVR on 2.0 and an
        // IPDome on 1.0 are both rejected.
        camera.setIdentity("NVR", "2.0");
        assertFalse(factory.supportsDevice(ip, ADMIN));
        camera.setIdentity("IPDome", "1.0");
        assertFalse(factory.supportsDevice(ip, ADMIN));
        camera.setIdentity("IPDome", "2.0");
        assertTrue(factory.supportsDevice(ip, ADMIN));

        // a driver made from an SSDP answer has the factory's HTTP client too
        SSDPDiscoveredDeviceInfo discovered = new SSDPDiscoveredDeviceInfo(ip, camera.descriptionLocation());
        assertTrue(factory.supportsDevice(discovered, ADMIN));
        DeviceDriver driver = factory.getDeviceDriver(discovered, ADMIN);
        driver.init();
        // The serial number is read only after init, through the driver made from discovery, so
        // that driver can reach the Digest-protected device.
        assertEquals("SIM000000041", driver.getDeviceInformation().getSerialNumber());
    }

    @Test
    void infoGivesTheDeviceAndAVideoSourcePerStreamingChannel() throws Exception {
        camera("127.0.0.42");
        DeviceDriver driver = driver("127.0.0.42");
        // The device id is the serial number, while the camera id is a name-based UUID built from
        // the MAC string's bytes.
        assertEquals("SIM000000042", driver.getDeviceInformation().getId());
        assertEquals("IPC-SIM1", driver.getDeviceInformation().getModelNumber());
        CameraDevice device = driver.getCameraDevices().get(0);
        assertEquals(UUID.nameUUIDFromBytes("02:00:00:00:00:2a".getBytes()).toString(), device.getId());
        // Each video source's id is the camera id plus its streaming channel number, 101 or 102;
        // the map holds resolution, bitrate and frame rate.
        assertEquals(ImmutableMap.of(device.getId() + ":101", "1920x1080 4096000 25.0", device.getId() + ":102", "640x360 1024000 15.0"),
                device.getVideoDataSources().stream().collect(Collectors.toMap(VideoDataSource::getId, s -> s.getVideoEncoderConfiguration().getResolution()
                        + " " + s.getVideoEncoderConfiguration().getBitsPerSecond() + " " + s.getVideoEncoderConfiguration().getFramerate())));
    }

    @Test
    void videoStreamsOverRtsp() throws Exception {
        camera("127.0.0.43");
        VideoDataSource video = cameraDevice("127.0.0.43").getVideoDataSources().get(0);
        // RtpPackets.first returns the first RTP packet of the stream, which arrives on track 1.
        RTPPacket packet = RtpPackets.first(video);
        assertEquals(1, packet.getTrackNumber());
    }

    @Test
    void keyframeIsAskedOfTheSourcesOwnStreamingChannel() throws Exception {
        camera("127.0.0.44");
        // Source index 1 is streaming channel 102, so only 102's key-frame counter goes up and
        // 101's stays at 0.
        cameraDevice("127.0.0.44").getVideoDataSources().get(1).requestSynchronizationPoint();
        assertEquals(0, camera.keyFrameRequests(101));
        assertEquals(1, camera.keyFrameRequests(102));
    }

    @Test
    void snapshotIsAJpegImageOfTheFirstStream() throws Exception {
        camera("127.0.0.45");
        CameraDevice device = cameraDevice("127.0.0.45");
        ByteBuffer image = device.getSnapShot(Optional.empty());
        // Masking with 0xffff turns the signed short into an unsigned value that can be compared
        // with 0xffd8, the marker a JPEG starts with; the server counts exactly one snapshot.
        assertEquals(0xffd8, image.getShort(0) & 0xffff);
        assertEquals(1, camera.snapshots());
        ByteBuffer small = device.getSnapShot(Optional.of(new Resolution(320, 240)));
        // array() needs an array-backed buffer, and the decoded width shows that the requested
        // 320x240 was honoured.
        assertEquals(320, ImageIO.read(new ByteArrayInputStream(small.array())).getWidth());
    }

    @Test
    void ptzMovesToAPositionAndAtAVelocity() throws Exception {
        camera("127.0.0.46");
        PTZController ptz = cameraDevice("127.0.0.46").getPTZController();
        // The pan range ends at 3600.
        assertEquals(3600, ptz.getPositionLimits().getPanLimits().getMax());
        // Zoom is left empty; the position read back still gives zoom 10 next to the pan and tilt
        // that were set.
        ptz.setPosition(new PTZPosition(Optional.of(1000), Optional.of(200), Optional.empty()));
        assertEquals(new PTZPosition(Optional.of(1000), Optional.of(200), Optional.of(10)), ptz.getPosition());
        // The empty zoom reaches the camera as 0, so the server records the speeds 100, 0, 0.
        ptz.setVelocity(Optional.of(100), Optional.of(0), Optional.empty());
        assertArrayEquals(new int[] {100, 0, 0}, camera.velocity());
        TimeUnit.MILLISECONDS.sleep(200);
        ptz.setVelocity(Optional.of(0), Optional.of(0), Optional.of(0));
        int pan = ptz.getPosition().getX().get();
        // 200 ms at pan speed 100, starting from 1000, has to leave the camera past 1000.
        assertTrue(pan > 1000, "panned to " + pan);
    }

    @Test
    void presetsListHomeAndTheStoredPresetsAndGoToThem() throws Exception {
        camera("127.0.0.47");
        PTZController ptz = cameraDevice("127.0.0.47").getPTZController();
        // Home comes first and is flagged as home; the stored presets follow with their numeric
        // ids and descriptions.
        assertEquals("[Home (home), 1 Door, 2 Lobby]", ptz.getPTZPresets().stream()
                .map(p -> p.getId() + (p.isHomePreset() ? " (home)" : " " + p.getDescription())).collect(Collectors.toList()).toString());
        // Presets are triggered by their numeric id; preset 2 moves the camera to 1800, -200, 300.
        ptz.triggerPreset("2");
        assertArrayEquals(new int[] {1800, -200, 300}, camera.position());
        ptz.gotoHomePreset();
        assertArrayEquals(new int[] {450, 0, 10}, camera.position());
    }

    @Test
    void patternsListAndStartTheStoredPatterns() throws Exception {
        camera("127.0.0.48");
        PTZController ptz = cameraDevice("127.0.0.48").getPTZController();
        assertEquals("[1 Sweep left, 2 Sweep right]", ptz.getPTZPatterns().stream()
                .map(p -> p.getName() + " " + p.getDescription()).collect(Collectors.toList()).toString());
        // No pattern runs until one is triggered by its id, and the server then reports that id.
        assertNull(camera.runningPattern());
        ptz.triggerPattern("2");
        assertEquals(Integer.valueOf(2), camera.runningPattern());
    }

    @Test
    void recordingsComeFromTheOnvifEdgeStorageWithinTheWindowAskedFor() throws Exception {
        camera("127.0.0.49");
        DeviceDriver driver = driver("127.0.0.49");
        // get() throws if the driver reports no edge storage, so this device must have it.
        EdgeStorage storage = driver.getEdgeStorage().get();
        // The builder is reused: each query replaces only the start time, while the end time and
        // the first camera's video sources stay the same.
        RecordingQueryOptions.Builder query = RecordingQueryOptions.builder().endTime(DateTime.now())
                .dataSources(new ArrayList<>(driver.getCameraDevices().get(0).getVideoDataSources()));
        List<Recording> day = storage.getRecordings(query.startTime(DateTime.now().minusDays(1)).build());
        // A one-day window finds two recordings, the first lasting 60 minutes, in H264.
        assertEquals(2, day.size());
        assertEquals(60, Minutes.minutesBetween(day.get(0).getStartTime(), day.get(0).getEndTime()).getMinutes());
        assertEquals(MediaTypes.H264, day.get(0).getMimeType());
        // A window of the last 45 minutes finds only one of those recordings.
        assertEquals(1, storage.getRecordings(query.startTime(DateTime.now().minusMinutes(45)).build()).size());
    }
}
