package com.meldavik.camera.driver.meldavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoFrame;
import com.meldavik.camera.driver.meldavik.atlas.AtlasAudioDataSource;
import com.meldavik.camera.driver.meldavik.atlas.AtlasVideoDataSource;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Atlas data sources of a camera without stream discovery: output sessions over SOAP, RTP
 * over UDP to the transport URL the driver gives (or the group the camera picks).
 */
class AtlasModeTest extends HostedDriver {

    @BeforeAll
    void start() throws Exception {
        start("127.0.0.73", "MDV-4120", true, Optional.empty());
    }

    @Test
    void videoFramesCarryTheirCaptureTimeAndAKeyFrameIsAskedOfTheSession() throws Exception {
        VideoDataSource video = cameraDevice().getVideoDataSources().get(0);
        assertTrue(video instanceof AtlasVideoDataSource);
        // The first source's streaming URI asks for stream 0.
        assertTrue(video.getStreamingUris().get(0).getUri().getQuery().contains("streamNumber=0"));
        BlockingQueue<VideoFrame> frames = new LinkedBlockingQueue<>();
        video.setVideoReceiver(frames::add);
        video.start();
        VideoFrame frame = frames.poll(5, TimeUnit.SECONDS);
        // The frame time must fall within five seconds of now, so it reflects capture time rather
        // than a fixed value.
        assertTrue(Math.abs(frame.getDateTime().getMillis() - DateTime.now().getMillis()) < 5000);
        video.requestSynchronizationPoint();
        // The key-frame request shows on the camera's session description, which then ends in
        // "(2)".
        assertTrue(sessions("video 0").get(0).endsWith("(2)"));

        video.clearVideoReceiver();
        assertTrue(sessions("video 0").isEmpty());
    }

    @Test
    void audioComesWithoutItsUserdataAndItsSessionEndsWithTheReceiver() throws Exception {
        AudioDataSource audio = driver.getAudioInputDevices().get(0).getDataSources().get(0);
        assertTrue(audio instanceof AtlasAudioDataSource);
        audio.start();
        BlockingQueue<ByteBuffer> buffers = new LinkedBlockingQueue<>();
        audio.setAudioReceiver(data -> buffers.add(data.getData()));
        // Each buffer holds 320 bytes, the audio alone without its userdata.
        assertEquals(320, buffers.poll(5, TimeUnit.SECONDS).remaining());
        assertFalse(sessions("audio").isEmpty());

        audio.clearAudioReceiver();
        assertTrue(sessions("audio").isEmpty());
    }

    @Test
    void multicastVideoGoesToTheGroupTheCameraPicks() throws Exception {
        // Multicast is set on the shared driver, so the finally block restores unicast for the
        // tests that follow.
        driver.setTransportPreference(TransportPreference.MULTICAST);
        assertEquals(TransportPreference.MULTICAST, driver.getTransportPreference());
        try {
            VideoDataSource video = cameraDevice().getVideoDataSources().get(1);
            BlockingQueue<VideoFrame> frames = new LinkedBlockingQueue<>();
            video.setVideoReceiver(frames::add);
            video.start();
            assertTrue(frames.poll(5, TimeUnit.SECONDS) != null);
            // The session shows the multicast group and port the camera picked; it is not an
            // address the driver sent.
            assertTrue(sessions("video 1").get(0).contains("/239.0.0.73:6782"));
            video.clearVideoReceiver();
        } finally {
            driver.setTransportPreference(TransportPreference.UNICAST);
        }
    }

    /**
     * Matches by prefix, so "video" alone would catch both video sessions while "video 0" narrows
     * to the first.
     */
    private List<String> sessions(String kind) {
        return camera.getSessions().values().stream().filter(s -> s.startsWith(kind)).collect(Collectors.toList());
    }
}
