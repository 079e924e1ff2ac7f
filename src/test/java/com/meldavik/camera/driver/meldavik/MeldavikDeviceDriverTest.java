package com.meldavik.camera.driver.meldavik;

import com.meldavik.camera.driver.rtsp.RtpPackets;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.camera.driver.api.PTZPreset;
import com.meldavik.camera.driver.api.RTPPacket;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.AnalyticEvent;
import com.meldavik.camera.driver.api.event.MotionEvent;
import com.meldavik.camera.driver.api.event.VideoLossEvent;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.NoSuchRelayException;
import com.meldavik.camera.driver.meldavik.ptz.FocusAction;
import com.meldavik.camera.driver.meldavik.ptz.IrisAction;
import com.meldavik.camera.driver.meldavik.ptz.PtzClient;
import com.meldavik.vms.discovery.ssdp.SSDPDiscoveredDeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.device.meldavik.MeldavikCamera;
import stubs.host.HostEnvironment;

/**
 * The Meldavik driver's jobs against the stand-in of a camera with stream discovery (RTSP) and
 * open authentication.
 */
class MeldavikDeviceDriverTest extends HostedDriver {
    private static final String IP = "127.0.0.71";
    private static final String MODEL = "MDV-4120";

    @BeforeAll
    void start() throws Exception {
        start(IP, MODEL, false, Optional.empty());
    }

    @Test
    void initReadsTheDescriptionCamerasFirmwareAndArrays() throws Exception {
        assertTrue(factory.supportsDevice(InetAddress.getByName(IP), Optional.empty()));
        assertEquals(ImmutableList.of(MODEL, "4.2.7", true), ImmutableList.of(driver.getDeviceInformation().getModelNumber(),
                driver.getDeviceInformation().getFirmwareVersion(), driver.isAuthenticated()));
        MeldavikCameraDevice camera = cameraDevice();
        assertEquals(driver.getDeviceInformation().getId(), camera.getId());
        assertTrue(camera.getCapabilities().containsAll(ImmutableList.of(Capabilities.RELATIVE_PAN_TILT, Capabilities.PTZ_PRESET_CREATE,
                Capabilities.SET_ZOOM_VELOCITY, Capabilities.SET_STREAM_SETTINGS)));
        assertEquals(ImmutableList.of(camera.getId() + ":video/0", camera.getId() + ":video/1"),
                camera.getVideoDataSources().stream().map(VideoDataSource::getId).collect(Collectors.toList()));
        // 512_000 bits per second is the 512 that the stream settings report as the second
        // stream's bitrate, times 1000.
        assertEquals(512_000, camera.getVideoDataSources().get(1).getVideoEncoderConfiguration().getBitsPerSecond());
        assertEquals(camera.getId() + ":audio", driver.getAudioInputDevices().get(0).getDataSources().get(0).getId());
        assertEquals(ImmutableList.of(2, 2), ImmutableList.of(driver.getAlarmInputs().size(), driver.getRelayOutputs().size()));
    }

    @Test
    void withoutTheDescriptionOnPort80SsdpFindsItsLocation() throws Exception {
        try (MeldavikCamera other = new MeldavikCamera(InetAddress.getByName("127.0.0.74"), 8080, MODEL, false)) {
            other.start();
            InetAddress address = InetAddress.getByName("127.0.0.74");
            assertTrue(factory.supportsDevice(address, Optional.empty()));
            MeldavikDeviceDriver found = (MeldavikDeviceDriver) factory.getDeviceDriver(address, Optional.empty());
            found.init();
            // Port 8080 in the description URI shows the driver took the SSDP location. Both
            // drivers here are closed explicitly, because stop only closes the shared one.
            assertEquals(8080, found.getDdfURI().getPort());
            assertEquals(2, found.getCameraDevices().get(0).getStreamSettings().size());
            found.close();

            // discovered: its SSDP answer's location names the port
            SSDPDiscoveredDeviceInfo discovered = new SSDPDiscoveredDeviceInfo(address, URI.create("http://127.0.0.74:8080/Device.xml"));
            assertTrue(factory.supportsDevice(discovered, Optional.empty()));
            MeldavikDeviceDriver discoveredDriver = (MeldavikDeviceDriver) factory.getDeviceDriver(discovered, Optional.empty());
            discoveredDriver.init();
            assertEquals(8080, discoveredDriver.getDdfURI().getPort());
            discoveredDriver.close();
        }
    }

    @Test
    void rtspVideoAndAudioStream() throws Exception {
        // The first video stream delivers RTP, and its first packet is on track 1.
        assertEquals(1, RtpPackets.first(cameraDevice().getVideoDataSources().get(0)).getTrackNumber());

        var audio = driver.getAudioInputDevices().get(0).getDataSources().get(0);
        audio.initialize();
        audio.start();
        BlockingQueue<ByteBuffer> buffers = new LinkedBlockingQueue<>();
        audio.setAudioReceiver(data -> buffers.add(data.getData()));
        assertEquals(320, buffers.poll(5, TimeUnit.SECONDS).remaining());
        audio.clearAudioReceiver();
        audio.stop();

        // the multicast endpoint of the second stream sends to the camera's group
        driver.setTransportPreference(TransportPreference.MULTICAST);
        // The preference is set on the driver before the second stream is initialised.
        VideoDataSource video = cameraDevice().getVideoDataSources().get(1);
        BlockingQueue<RTPPacket> packets = new LinkedBlockingQueue<>();
        video.initialize();
        video.setRTPReceiver(RtpPackets.receiver(packets::add));
        assertTrue(packets.poll(5, TimeUnit.SECONDS) != null);
        assertEquals("239.0.0.71:6782", video.getMulticastConnectionInformation().get().getPayloadConnections().values().iterator().next().toString());
        video.clearRTPReceiver();
        // Restored so that later tests that open streams get unicast again.
        driver.setTransportPreference(TransportPreference.UNICAST);
    }

    @Test
    void snapshotIsTheJpegThatStreamDiscoveryNames() {
        ByteBuffer jpeg = cameraDevice().getSnapShot(Optional.empty());
        // 0xFFD8 is the JPEG start-of-image marker. ByteBuffer reads big-endian by default, and
        // getShort yields -40 for those two bytes, so the mask turns the value into 65496 to match
        // the int literal.
        assertEquals(0xFFD8, jpeg.getShort(0) & 0xFFFF);
    }

    @Test
    void streamSettingsAreReadAndSavedForAllStreams() {
        String second = cameraDevice().getId() + ":video/1";
        // Settings are keyed by data source id, and a setting's value is itself optional, hence
        // the flatMap.
        assertEquals(Optional.of(512), cameraDevice().getStreamSettings().get(second).getSetting("bitrate").flatMap(DeviceSetting::getValue));

        cameraDevice().setStreamSettings(ImmutableListMultimap.of(second, DeviceSetting.builder("bitrate").setValue(768).build(),
                second, DeviceSetting.builder("resolution").setValue(new Resolution(160, 120)).build()));
        assertEquals(768L, camera.getStreamSetting(1, "bitrate").get().getIntValue());
        assertEquals(160, camera.getStreamSetting(1, "resolution").get().getResolutionValue().getWidth());
        assertEquals(2000L, camera.getStreamSetting(0, "bitrate").get().getIntValue());
        assertEquals(Optional.of(new Resolution(160, 120)),
                cameraDevice().getStreamSettings().get(second).getSetting("resolution").flatMap(DeviceSetting::getValue));

        // The camera refuses a bitrate beyond its range, and keeps the one it has.
        assertThrows(DriverException.class, () -> cameraDevice().setStreamSettings(
                ImmutableListMultimap.of(second, DeviceSetting.builder("bitrate").setValue(9000).build())));
        assertEquals(768L, camera.getStreamSetting(1, "bitrate").get().getIntValue());
    }

    @Test
    void velocityGoesAsOneDatagramWithOpenAuthPositionAndViewOverSoap() throws Exception {
        // PtzClient serves the PTZ controller and, in focusAndIrisMoveAtTheirVelocities, the
        // focus-iris controller too.
        PtzClient ptz = (PtzClient) cameraDevice().getPTZController();
        // The response curve squares the share of the maximum: 50 of 100 turns at 25.
        ptz.setVelocity(Optional.of(50), Optional.of(-100), Optional.of(1));
        assertTrue(await(() -> camera.getVelocity()[0] == 25 && camera.getVelocity()[1] == -100 && camera.getVelocity()[2] == 1));
        ptz.setVelocity(Optional.of(0), Optional.of(0), Optional.of(0));
        // Stopping is checked on pan and zoom only.
        assertTrue(await(() -> camera.getVelocity()[0] == 0 && camera.getVelocity()[2] == 0));

        assertTrue(ptz.supportsAbsolutPositioning());
        ptz.setPosition(new PTZPosition(Optional.of(4500), Optional.of(-1200), Optional.of(800)));
        assertArrayEquals(new double[] {4500, -1200, 800}, camera.getPosition());
        ptz.fieldOfViewPanTilt(500, -300);
        // fieldOfViewPanTilt moves relative to the current position: 4500 + 500 = 5000 and -1200 -
        // 300 = -1500, with zoom left at 800.
        assertArrayEquals(new double[] {5000, -1500, 800}, camera.getPosition());
        assertEquals(Optional.of(5000), ptz.getPosition().getX());
        assertEquals(ImmutableList.of(3000, 100), ImmutableList.of(ptz.getPositionLimits().getZoomLimits().getMax(),
                ptz.getPositionLimits().getZoomLimits().getMin()));
    }

    @Test
    void presetsAreCreatedRenamedTriggeredRepositionedAndDeleted() {
        PtzClient ptz = (PtzClient) cameraDevice().getPTZController();
        assertEquals(ImmutableList.of("Gate", "Home"), ptz.getPTZPresets().stream().map(PTZPreset::getDescription).collect(Collectors.toList()));

        ptz.setPosition(new PTZPosition(Optional.of(1000), Optional.of(-500), Optional.empty()));
        assertEquals("PRESET7", ptz.createPreset(7));
        assertEquals("PRESET7", camera.getScripts().get("PRESET7"));
        ptz.triggerPreset("PRESET2");
        // PRESET2 is an existing preset at pan 9000. Triggering index 7 returns pan to the 1000
        // saved in PRESET7 at creation.
        assertEquals(9000, camera.getPosition()[0]);
        ptz.triggerPresetByIndex(7);
        assertEquals(1000, camera.getPosition()[0]);

        ptz.setPosition(new PTZPosition(Optional.of(2000), Optional.of(-800), Optional.empty()));
        // repositionPreset overwrites PRESET7 with the current pan of 2000. PRESET1 is triggered
        // in between so that the 2000 read at the end comes from triggering PRESET7 through the
        // object getPreset returns.
        ptz.repositionPreset("PRESET7");
        ptz.triggerPreset("PRESET1");
        ptz.getPreset("PRESET7").get().trigger();
        assertEquals(2000, camera.getPosition()[0]);
        ptz.deletePreset("PRESET7");
        assertFalse(camera.getScripts().containsKey("PRESET7"));
    }

    @Test
    void patternsRunUntilHalted() {
        PtzClient ptz = (PtzClient) cameraDevice().getPTZController();
        assertEquals("Perimeter", ptz.getPattern("PATTERN1").get().getDescription());
        // The pattern keeps running after triggerPattern returns, until stopRunningPatterns halts
        // it.
        ptz.triggerPattern("PATTERN1");
        assertTrue(camera.isPatternRunning());
        ptz.stopRunningPatterns();
        assertFalse(camera.isPatternRunning());
    }

    @Test
    void focusAndIrisMoveAtTheirVelocities() {
        PtzClient lens = (PtzClient) cameraDevice().getFocusIrisController();
        lens.setFocusVelocity(-1);
        lens.setIrisVelocity(1);
        int[] velocity = camera.getVelocity();
        assertEquals(ImmutableList.of(FocusAction.NEAR.getValue(), IrisAction.OPEN.getValue()), ImmutableList.of(velocity[3], velocity[4]));
    }

    @Test
    void alarmInputsReadAndRelaysSet() {
        // Only input 1 is made active, so the states read in order are INACTIVE, ACTIVE. It is
        // reset afterwards so that the events test starts with both inputs inactive.
        camera.setInput(1, true);
        assertEquals(ImmutableList.of(IOState.INACTIVE, IOState.ACTIVE),
                driver.getAlarmInputs().stream().map(input -> input.getState()).collect(Collectors.toList()));
        camera.setInput(1, false);

        String relay = driver.getRelayOutputs().get(1).getId();
        driver.setRelayOutputState(relay, IOState.ACTIVE);
        assertTrue(camera.getRelays()[1]);
        assertEquals(IOState.ACTIVE, driver.getRelayOutputs().get(1).getState());
        driver.setRelayOutputState(relay, IOState.INACTIVE);
        assertFalse(camera.getRelays()[1]);
        // Appending "9" gives an id that matches no relay.
        assertThrows(NoSuchRelayException.class, () -> driver.setRelayOutputState(relay + "9", IOState.ACTIVE));
    }

    @Test
    void eventsComeAsNotifiesOfTheSubscriptionsGenaDiagLists() throws Exception {
        BlockingQueue<Event> events = new LinkedBlockingQueue<>();
        driver.subscribeForEvents(events::add);
        assertEquals(1, camera.getSubscribers("MotionDetection").size());
        assertEquals(1, camera.getSubscribers("AlarmArrayConfiguration").size());

        camera.setMotion(true);
        assertInstanceOf(MotionEvent.class, events.poll(5, TimeUnit.SECONDS));
        camera.setInput(0, true);
        AlarmEvent alarm = (AlarmEvent) events.poll(5, TimeUnit.SECONDS);
        // The alarm event carries the id of input 0 as the driver lists it, and it is active.
        assertEquals(ImmutableList.of(driver.getAlarmInputs().get(0).getId(), true), ImmutableList.of(alarm.getAlarmId(), alarm.isActive()));
        camera.setInput(0, false);
        // Clearing input 0 yields an inactive alarm event next.
        assertFalse(events.poll(5, TimeUnit.SECONDS).isActive());
        camera.setVideoLoss(true);
        Event videoLoss = events.poll(5, TimeUnit.SECONDS);
        assertInstanceOf(VideoLossEvent.class, videoLoss);
        // The video loss event's source is the camera device's id.
        assertEquals(cameraDevice().getId(), videoLoss.getSourceId());
        // The loitering detection algorithm URN maps to AnalyticEvent.Type.LOITERING, sourced from
        // the camera device.
        camera.setAnalytic("urn:meldavik-com:AlgorithmId:LoiteringDetection:1", true);
        AnalyticEvent analytic = (AnalyticEvent) events.poll(5, TimeUnit.SECONDS);
        assertEquals(ImmutableList.of(AnalyticEvent.Type.LOITERING, true, cameraDevice().getId()),
                ImmutableList.of(analytic.getAnalyticType(), analytic.isActive(), analytic.getSourceId()));

        // genaDiag's table is captured by swapping System.out for a buffer. The finally block
        // restores the stream even if the command throws.
        PrintStream out = System.out;
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        System.setOut(new PrintStream(table, true, StandardCharsets.UTF_8));
        try {
            HostEnvironment.runCommand("meldavik:genaDiag");
        } finally {
            System.setOut(out);
        }
        assertTrue(table.toString(StandardCharsets.UTF_8).contains(camera.getSubscribers("DiagnosticReporting").get(0)));

        // Unsubscribing leaves no subscription on MotionDetection.
        driver.unsubscribeFromEvents();
        assertTrue(camera.getSubscribers("MotionDetection").isEmpty());
    }

    @Test
    void firmwareOfTheModelIsPulledByTheCamera(@TempDir Path folder) throws Exception {
        Path firmware = firmware(folder.resolve("mdv.tar.gz"), MODEL);
        assertTrue(driver.upgradeSystemFirmware(firmware.toFile()));
        assertArrayEquals(Files.readAllBytes(firmware), camera.getFirmware());

        // A manifest naming another model makes upgradeSystemFirmware return false rather than
        // throw.
        assertFalse(driver.upgradeSystemFirmware(firmware(folder.resolve("other.tar.gz"), "MDV-9999").toFile()));
    }

    @Test
    void rebootRestartsTheCamera() {
        // The count is compared with its value before the call, so the check holds whatever other
        // tests did. The restart is counted by the time reboot returns.
        int restarts = camera.getRestarts();
        driver.reboot();
        assertEquals(restarts + 1, camera.getRestarts());
    }

    /**
     * Builds a gzip-compressed tar holding only Manifest.xml with the given model name.
     */
    private static Path firmware(Path file, String model) throws Exception {
        byte[] manifest = ("<?xml version=\"1.0\"?><manifest><modelName>" + model + "</modelName></manifest>").getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = new FileOutputStream(file.toFile());
             TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(out))) {
            TarArchiveEntry entry = new TarArchiveEntry("Manifest.xml");
            // A tar entry's size goes into its header, so it is set before putArchiveEntry.
            // Closing the tar stream writes the archive end and the gzip trailer.
            entry.setSize(manifest.length);
            tar.putArchiveEntry(entry);
            tar.write(manifest);
            tar.closeArchiveEntry();
        }
        return file;
    }
}
