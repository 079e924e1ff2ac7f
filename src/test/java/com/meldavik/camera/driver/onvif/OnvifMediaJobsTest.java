/*
 * Exercises the driver's main jobs against one ONVIF device on a loopback address, plus a second
 * address where no device runs. The class shares one device, factory and initialised driver, so
 * tests see each other's effects. The settings and refresh tests both change the secondary
 * profile, and the multicast test switches the transport and then sets it back. Streaming tests
 * count RTP packets or audio frames on a CountDownLatch and wait for them with a timeout, then
 * detach the receiver and stop the source.
 */
package com.meldavik.camera.driver.onvif;

import static com.meldavik.camera.driver.onvif.OnvifTestSupport.ADMIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.camera.driver.rtsp.RtpPackets;
import com.meldavik.vms.discovery.onvif.ONVIFDiscoveredDeviceInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ONVIF driver's probe, info, media, multicast transport, snapshot, settings and refresh jobs,
 * its factory activated as the host does (in conformance mode, so that its profiles carry audio),
 * against the ONVIF device stand-in.
 */
class OnvifMediaJobsTest extends OnvifTestSupport.JobTest {

    private static final String IP = "127.0.0.63";
    private static final String NOTHING_IP = "127.0.0.69";

    @BeforeAll
    void start() throws Exception {
        // Conformance mode is on, so the driver's profiles carry audio and the audio test has a
        // source.
        start(IP, "Axis", true);
    }

    private CameraDevice camera() {
        // Looked up through the driver on every call, so after driver.refresh() it returns the
        // driver's current camera.
        return driver.getCameraDevices().get(0);
    }

    @Test
    void probeFindsTheDeviceByItsAddressOnly() throws Exception {
        // The probe answers false for the address with no device and true for the device's
        // address.
        assertFalse(factory.supportsDevice(InetAddress.getByName(NOTHING_IP), ADMIN));
        assertTrue(factory.supportsDevice(InetAddress.getByName(IP), ADMIN));
        // nothing the probe leaves behind makes a driver for another address
        assertThrows(DeviceNotSupportedException.class, () -> factory.getDeviceDriver(InetAddress.getByName(NOTHING_IP), ADMIN));
    }

    @Test
    void discoveredDeviceIsMadeFromThePlainHttpXAddrOfItsProbeMatch() throws Exception {
        // The probe match lists an https XAddr before the plain http one. The driver made from it
        // must reach the same device as the class's driver, which is compared by device id.
        ONVIFDiscoveredDeviceInfo discovered = new ONVIFDiscoveredDeviceInfo(InetAddress.getByName(IP), ImmutableList.of(
                URI.create("https://" + IP + "/onvif/device_service"), URI.create("http://" + IP + "/onvif/device_service")));
        assertTrue(factory.supportsDevice(discovered, ADMIN));
        DeviceDriver found = factory.getDeviceDriver(discovered, ADMIN);
        // Initialised before its device information is read, as the shared driver() helper does.
        found.init();
        assertEquals(driver.getDeviceInformation().getId(), found.getDeviceInformation().getId());
        found.close();
    }

    @Test
    void infoReadsTheDeviceItsCreatedProfilesAndAudioInput() {
        // Vendor and model number are joined with a space, so one comparison checks both.
        assertEquals("Axis NVT-1", driver.getDeviceInformation().getVendor() + " " + driver.getDeviceInformation().getModelNumber());
        assertTrue(driver.isAuthenticated());
        // A camera's id is the device id, a colon and the video source token.
        assertEquals(driver.getDeviceInformation().getId() + ":VideoSource_1", camera().getId());
        // the profiles it made: a primary of the largest resolution and a secondary (the other
        // tests change the secondary)
        assertEquals("[Profile_3, Profile_4]", camera().getVideoDataSources().stream()
                .map(s -> s.getId().substring(s.getId().lastIndexOf(':') + 1)).collect(Collectors.toList()).toString());
        // The first source is the primary profile, which was given the largest resolution.
        assertEquals(new Resolution(1920, 1080), camera().getVideoDataSources().get(0).getVideoEncoderConfiguration().getResolution());
        // There is exactly one audio source, present because conformance mode is on.
        assertEquals(1, driver.getAudioInputDevices().get(0).getDataSources().size());
    }

    @Test
    void videoStreamsRtpPacketsAndAsksForAKeyFrame() throws Exception {
        VideoDataSource source = camera().getVideoDataSources().get(0);
        // Ten packets within ten seconds count as streaming; await returns false on timeout, which
        // fails the assertion.
        CountDownLatch packets = new CountDownLatch(10);
        source.initialize();
        source.setRTPReceiver(RtpPackets.receiver(packet -> packets.countDown()));
        assertTrue(packets.await(10, TimeUnit.SECONDS));
        // Requested only after packets are flowing. The test checks that the request does not
        // throw, not that a key frame arrives.
        source.requestSynchronizationPoint();
        source.clearRTPReceiver();
        source.stop();
    }

    @Test
    void multicastTransportStreamsToTheGroupOfTheEncoder() throws Exception {
        VideoDataSource source = camera().getVideoDataSources().get(0);
        // The primary stream's settings supply the multicastIP and multicastPort that the payload
        // connection is compared against.
        VideoStreamSettings settings = camera().getStreamSettings().get(source.getId());
        CountDownLatch packets = new CountDownLatch(10);
        driver.setTransportPreference(TransportPreference.MULTICAST);
        try {
            source.initialize();
            source.setRTPReceiver(RtpPackets.receiver(packet -> packets.countDown()));
            assertTrue(packets.await(10, TimeUnit.SECONDS));
            // the group and port its encoder configuration gives, where the packets came from
            assertEquals(settings.getSetting("multicastIP").get().getValue().get() + ":" + settings.getSetting("multicastPort").get().getValue().get(),
                    source.getMulticastConnectionInformation().get().getPayloadConnections().values().iterator().next().toString());
            source.clearRTPReceiver();
        } finally {
            // Unicast is restored even when an assertion fails, because the other tests of the
            // class use the same driver.
            driver.setTransportPreference(TransportPreference.UNICAST);
        }
    }

    @Test
    void audioStreamsG711Frames() throws Exception {
        AudioDataSource source = driver.getAudioInputDevices().get(0).getDataSources().get(0);
        CountDownLatch frames = new CountDownLatch(5);
        source.initialize();
        // Unlike the video source, the audio source is started explicitly before its receiver is
        // set.
        source.start();
        source.setAudioReceiver(frame -> frames.countDown());
        assertTrue(frames.await(10, TimeUnit.SECONDS));
        // 8000 Hz is the sample rate of G.711 audio.
        assertEquals(8000, source.getSampleRate());
        source.clearAudioReceiver();
        source.stop();
    }

    @Test
    void snapshotIsAJpegOfThePrimaryProfile() throws Exception {
        ByteBuffer jpeg = camera().getSnapShot(Optional.empty());
        // Copies the bytes from the buffer's current position to its limit.
        byte[] bytes = new byte[jpeg.remaining()];
        jpeg.get(bytes);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
        // Only the width is checked; 1920 matches the primary profile's 1920x1080.
        assertEquals(1920, image.getWidth());
    }

    @Test
    void settingsAreWrittenToTheEncoderAndReadBack() {
        String stream = camera().getVideoDataSources().get(1).getId();
        // Before writing, the test checks that 1280x720 is among the valid values that the
        // secondary encoder's options give.
        assertTrue(camera().getStreamSettings().get(stream).getSetting("resolution").get().getValidValues().get()
                .contains(new Resolution(1280, 720)));
        // Resolution, frame rate and bitrate are written in one call, keyed by the stream id. They
        // are then read back from freshly fetched settings.
        camera().setStreamSettings(ImmutableListMultimap.of(stream, DeviceSetting.builder("resolution").setValue(new Resolution(1280, 720)).build(),
                stream, DeviceSetting.builder("framerate").setValue(BigDecimal.valueOf(20)).build(),
                stream, DeviceSetting.builder("bitrate").setValue(2048).build()));
        VideoStreamSettings settings = camera().getStreamSettings().get(stream);
        // The three values are joined with spaces, and the resolution prints as width x height, so
        // any mismatch shows in one string.
        assertEquals("1280x720 20 2048", settings.getSetting("resolution").get().getValue().get() + " "
                + settings.getSetting("framerate").get().getValue().get() + " " + settings.getSetting("bitrate").get().getValue().get());
    }

    @Test
    void refreshRebuildsTheSourceOfAChangedProfile() {
        VideoDataSource secondary = camera().getVideoDataSources().get(1);
        // Lowering the secondary to 320x240 changes its profile on the device, and refresh must
        // pick up that change.
        camera().setStreamSettings(ImmutableListMultimap.of(secondary.getId(),
                DeviceSetting.builder("resolution").setValue(new Resolution(320, 240)).build()));
        driver.refresh();
        // The driver must stay online through the refresh. The secondary source, looked up again,
        // must report the new resolution.
        assertTrue(driver.isOnline());
        assertEquals(new Resolution(320, 240), camera().getVideoDataSources().get(1).getVideoEncoderConfiguration().getResolution());
    }

    @Test
    void wrongCredentialsAreUnauthorizedOnceTheDriverInitialises() throws Exception {
        Optional<Credentials> wrong = Optional.of(new Credentials("admin", "wrong"));
        // The probe succeeds even with a wrong password. Authentication only fails when the driver
        // initialises inside driver().
        assertTrue(factory.supportsDevice(InetAddress.getByName(IP), wrong));
        assertThrows(UnAuthorizedException.class, () -> OnvifTestSupport.driver(factory, IP, wrong));
    }
}
