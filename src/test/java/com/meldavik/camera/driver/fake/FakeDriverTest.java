package com.meldavik.camera.driver.fake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.camera.driver.api.AudioData;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoFrame;
import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.MotionEvent;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;

import org.jcodec.common.Codec;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.host.Components;
import stubs.host.HostEnvironment;

/**
 * The fake driver's jobs, its factory activated as the example host activates it, on the sample
 * clip, for devices on loopback addresses.
 */
class FakeDriverTest {

    /**
     * Fixed, because the REST paths and the canCreateDriver checks must name the same id passed to
     * the factory as "driverId".
     */
    private static final UUID DRIVER_ID = UUID.fromString("1b4e28ba-2fa1-11d2-883f-0016d3cca427");

    private final HostEnvironment env = new HostEnvironment(InetAddress.getLoopbackAddress());
    private final Components components = new Components();

    /**
     * Components are deactivated first, so the factory's stop method runs before the environment
     * it was given is closed.
     */
    @AfterEach
    void close() {
        components.deactivateAll();
        env.close();
    }

    /**
     * Each setting is "key=value" and overrides a default, e.g. "trackCount=2" sets key trackCount
     * to "2"; only the text between the first and second '=' is kept as the value, and a setting
     * without '=' throws.
     */
    private FakeDriverFactory activate(String... settings) throws Exception {
        Map<String, String> config = new HashMap<>();
        // Paths.get on the resource URI needs the clip on the classpath as a plain file; a
        // resource inside a jar would not resolve this way.
        config.put("source", Paths.get(getClass().getResource("/media/sample.mov").toURI()).toString());
        config.put("driverId", DRIVER_ID.toString());
        config.put("subnet", "127.0.0.0/24");
        for (String setting : settings) {
            config.put(setting.split("=")[0], setting.split("=")[1]);
        }
        FakeDriverFactory factory = new FakeDriverFactory();
        factory.setDriverEnvironment(env);
        return components.activate(factory, "start", "stop", config);
    }

    private static DeviceDriver driver(FakeDriverFactory factory) throws Exception {
        DeviceDriver driver = factory.getDeviceDriver(InetAddress.getByName("127.0.0.5"), Optional.empty());
        driver.init();
        return driver;
    }

    @Test
    void probeSupportsOnlyTheSubnetAndCreatesOnlyItsDriverId() throws Exception {
        FakeDriverFactory factory = activate();
        assertTrue(factory.supportsDevice(InetAddress.getByName("127.0.0.5"), Optional.empty()));
        assertFalse(factory.supportsDevice(InetAddress.getByName("127.0.1.5"), Optional.empty()));
        assertEquals(DRIVER_ID, factory.getProvidedDriverDescriptions().get(0).getDriverId());
        assertTrue(factory.canCreateDriver(DRIVER_ID));
        assertFalse(factory.canCreateDriver(UUID.randomUUID()));
    }

    @Test
    void infoReportsTheDeviceAndTheClipsTracks() throws Exception {
        DeviceDriver driver = driver(activate());
        // The id is derived from the address text, so the same address always yields the same
        // device id.
        assertEquals(FakeDeviceDriver.idFromIp("127.0.0.5"), driver.getDeviceInformation().getId());
        VideoDataSource video = driver.getCameraDevices().get(0).getVideoDataSources().get(0);
        // Track 1 gives an H.264 fmtp line with a fixed prefix; the parameter sets after the
        // prefix come from the clip.
        assertTrue(video.getSourceParameters(1).get().startsWith("packetization-mode=1;profile-level-id=42c00d;sprop-parameter-sets="));
        assertTrue(video.getVideoEncoderConfiguration().getBitsPerSecond() > 0);
        AudioDataSource audio = driver.getAudioInputDevices().get(0).getDataSources().get(0);
        assertEquals(com.meldavik.camera.driver.api.AudioFormat.PCMU, audio.getAudioFormat());
        assertEquals(8000, audio.getSampleRate());
        assertEquals(1, audio.getNumberOfChannels());
    }

    @Test
    void videoDeliversTimedAnnexBFramesOnEveryTrack() throws Exception {
        // trackCount=2 makes each frame arrive once per track, numbered from 1, so the first two
        // frames are tracks 1 and 2 with equal data.
        VideoDataSource video = driver(activate("trackCount=2")).getCameraDevices().get(0).getVideoDataSources().get(0);
        BlockingQueue<VideoFrame> frames = new LinkedBlockingQueue<>();
        video.setVideoReceiver(frames::add);
        VideoFrame first = frames.poll(5, TimeUnit.SECONDS);
        VideoFrame second = frames.poll(5, TimeUnit.SECONDS);
        assertEquals(1, first.getTrack());
        assertEquals(2, second.getTrack());
        assertEquals(first.getData(), second.getData());
        // duplicate() keeps the limit change off the first frame's own buffer; the first four
        // bytes must be the Annex B start code 00 00 00 01.
        assertEquals(ByteBuffer.wrap(new byte[] {0, 0, 0, 1}), first.getData().duplicate().limit(4));
        VideoFrame next = frames.poll(5, TimeUnit.SECONDS);
        assertTrue(next.getDateTime().isAfter(first.getDateTime()));
        // A key frame (SPS first) comes at least once a second.
        boolean keyFrame = false;
        // Polls for up to three seconds, one second at a time; byte 4 is the NAL header after the
        // start code, and its low five bits equal 7 for an H.264 SPS; a null poll just leaves
        // keyFrame false until the deadline.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(3); !keyFrame && System.nanoTime() < end;) {
            VideoFrame frame = frames.poll(1, TimeUnit.SECONDS);
            keyFrame = frame != null && (frame.getData().get(4) & 0x1f) == 7;
        }
        assertTrue(keyFrame);
    }

    @Test
    void audioDeliversOnlyAfterInitializeAndStart() throws Exception {
        AudioDataSource audio = driver(activate()).getAudioInputDevices().get(0).getDataSources().get(0);
        BlockingQueue<AudioData> buffers = new LinkedBlockingQueue<>();
        // Initialize, then start, then the receiver, the order the test name requires before any
        // buffer arrives.
        audio.initialize();
        audio.start();
        audio.setAudioReceiver(buffers::add);
        AudioData data = buffers.poll(5, TimeUnit.SECONDS);
        // PCMU uses one byte per sample, so at 8000 Hz mono 320 bytes hold 40 ms of sound (320 /
        // 8000 = 0.04 s).
        assertEquals(320, data.getData().remaining());
        assertNotNull(data.getDateTime());
    }

    @Test
    void ptzAndFocusStoreWhatIsSet() throws Exception {
        CameraDevice camera = driver(activate()).getCameraDevices().get(0);
        // Tilt is left empty here and reads back as 0 below, while pan 5 and zoom 2 are kept as
        // set.
        camera.getPTZController().setPosition(new PTZPosition(Optional.of(5), Optional.empty(), Optional.of(2)));
        assertEquals(new PTZPosition(Optional.of(5), Optional.of(0), Optional.of(2)), camera.getPTZController().getPosition());
        camera.getPTZController().setVelocity(Optional.of(1), Optional.of(-1), Optional.empty());
        assertEquals(-1, camera.getPTZController().getTiltVelocity());
        camera.getFocusIrisController().setFocusPosition(7);
        camera.getFocusIrisController().setIrisVelocity(-3);
        assertEquals(7, camera.getFocusIrisController().getFocusPosition());
        assertEquals(-3, camera.getFocusIrisController().getIrisVelocity());
    }

    @Test
    void eventsNameTheDeviceAndCameraTheDriverReports() throws Exception {
        // The smallest inactive and active bounds keep the first event due well within the
        // five-second poll.
        String[] quick = {"sendEvents=true", "eventMinInactiveTime=0", "eventMaxInactiveTime=1",
            "eventMinActiveTime=0", "eventMaxActiveTime=1"};
        DeviceDriver driver = driver(activate(quick));
        BlockingQueue<Event> events = new LinkedBlockingQueue<>();
        driver.subscribeForEvents(events::add);
        Event motion = events.poll(5, TimeUnit.SECONDS);
        assertInstanceOf(MotionEvent.class, motion);
        // Generated events name the driver's device id and the first camera's id as source.
        assertEquals(driver.getDeviceInformation().getId(), motion.getDeviceId());
        assertEquals(driver.getCameraDevices().get(0).getId(), motion.getSourceId());
        driver.close();

        // copyOf adds one null slot, which must be filled before activate splits every setting.
        String[] alarms = Arrays.copyOf(quick, quick.length + 1);
        alarms[quick.length] = "eventType=alarm";
        // The motion factory is deactivated first, so only the alarm-configured factory remains
        // active for the second driver.
        components.deactivateAll();
        DeviceDriver alarmDriver = driver(activate(alarms));
        BlockingQueue<Event> alarmEvents = new LinkedBlockingQueue<>();
        alarmDriver.subscribeForEvents(alarmEvents::add);
        AlarmEvent alarm = (AlarmEvent) alarmEvents.poll(5, TimeUnit.SECONDS);
        assertEquals(Integer.valueOf(0), alarm.getAlarmIndex());
        alarmDriver.close();
    }

    @Test
    void eventsComeOnAFixedPeriodToo() throws Exception {
        // Equal minimum and maximum bounds make each interval fixed, so an active event is
        // followed by an inactive one.
        DeviceDriver driver = driver(activate("sendEvents=true", "eventMinInactiveTime=1", "eventMaxInactiveTime=1",
            "eventMinActiveTime=1", "eventMaxActiveTime=1"));
        BlockingQueue<Event> events = new LinkedBlockingQueue<>();
        driver.subscribeForEvents(events::add);
        assertTrue(events.poll(5, TimeUnit.SECONDS).isActive());
        assertFalse(events.poll(5, TimeUnit.SECONDS).isActive());
        driver.close();
    }

    @Test
    void commandsReportTheClipsGopAndFrameRate() throws Exception {
        activate();
        TimeUnit.MILLISECONDS.sleep(1500);
        // A GOP of 25 frames at 25 frames per second means one key frame per second, matching the
        // key-frame wait in the video test; the GOP is compared as a Long, so runCommand must
        // return one.
        assertEquals(25L, HostEnvironment.runCommand("faker:gopsize"));
        assertEquals(25.0, (Double) HostEnvironment.runCommand("faker:framerate"), 0.01);
    }

    @Test
    void restInjectionReachesTheSubscriberOr404s() throws Exception {
        FakeDriverFactory factory = activate();
        // The REST resource is bound to this factory and published on the host, which returns the
        // base URI the paths are resolved against.
        FakeEventOnDemand onDemand = new FakeEventOnDemand();
        onDemand.bindFakeDriverFactory(factory);
        URI base = env.publish(onDemand);
        DeviceDriver driver = driver(factory);
        String deviceId = driver.getDeviceInformation().getId();
        // Names the driver's own device id, so only the driver id in the path and subscription
        // decide the outcome.
        String body = "{\"device_id\":\"" + deviceId + "\",\"event_time\":\"2024-05-01T10:00:00Z\",\"active\":true}";
        Client client = ClientBuilder.newClient();
        try {
            URI motion = base.resolve("faker/" + DRIVER_ID + "/event/motion");
            // Before anyone subscribes, the post must answer 404 even though the driver and device
            // exist.
            assertEquals(404, client.target(motion).request().post(Entity.json(body)).getStatus(), "no one listening");
            BlockingQueue<Event> events = new LinkedBlockingQueue<>();
            driver.subscribeForEvents(events::add);
            assertEquals(204, client.target(motion).request().post(Entity.json(body)).getStatus());
            Event event = events.poll(5, TimeUnit.SECONDS);
            // Unlike generated events, an injected event carries the device id as its source id.
            assertEquals(deviceId, event.getSourceId());
            assertTrue(event.isActive());
            // An unknown driver id in the path, or an unknown device id in the body, must also
            // answer 404.
            assertEquals(404, client.target(base.resolve("faker/" + UUID.randomUUID() + "/event/alarm"))
                    .request().post(Entity.json(body)).getStatus(), "no such driver");
            assertEquals(404, client.target(base.resolve("faker/" + DRIVER_ID + "/event/videoloss")).request()
                    .post(Entity.json(body.replace(deviceId, "uuid:" + UUID.randomUUID()))).getStatus(), "no such device");
        } finally {
            client.close();
        }
    }

    @Test
    void activationFailsOnAVideoTrackThatIsNeitherH264NorMpeg4(@TempDir File dir) throws Exception {
        File png = new File(dir, "png.mov");
        try (SeekableByteChannel out = NIOUtils.writableChannel(png)) {
            // Builds a minimal MOV whose only video track is PNG, 16x16, with a single 8-byte key
            // frame, so activation meets a codec that is neither H.264 nor MPEG-4.
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
            muxer.addVideoTrack(Codec.PNG, VideoCodecMeta.createSimpleVideoCodecMeta(new Size(16, 16), ColorSpace.RGB))
                    .addFrame(Packet.createPacket(ByteBuffer.wrap(new byte[8]), 0, 25, 1, 0, Packet.FrameType.KEY, null));
            muxer.finish();
        }
        // Components call start reflectively, so the failure arrives as InvocationTargetException
        // and its cause carries the message.
        InvocationTargetException failure = assertThrows(InvocationTargetException.class,
            () -> activate("source=" + png.getPath()));
        assertEquals("Unsupported media type", failure.getCause().getMessage());
    }
}
