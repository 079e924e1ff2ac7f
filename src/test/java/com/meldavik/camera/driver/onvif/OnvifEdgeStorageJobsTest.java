/*
 * Exercises the driver's edge storage against an ONVIF device on a loopback address, with
 * conformance mode on so that the device also has an audio input to replay. Recordings are queried
 * for the first video source of the first camera. Replay controls are opened on that source and on
 * the first audio source, both at the start of the earliest recording. Each replay feeds a queue
 * from its receiver, so the test can wait a bounded time for the first packet or frame and check
 * its timestamp.
 */
package com.meldavik.camera.driver.onvif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.EdgeStorage;
import com.meldavik.camera.driver.api.RTPPacket;
import com.meldavik.camera.driver.api.RTPReceiver;
import com.meldavik.camera.driver.api.Recording;
import com.meldavik.camera.driver.api.RecordingQueryOptions;
import com.meldavik.camera.driver.api.ReplayControl;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoDataSource;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ONVIF driver's Profile G jobs, recordings and replay, against the ONVIF device stand-in (in
 * conformance mode, so that the camera has audio to replay too).
 */
class OnvifEdgeStorageJobsTest extends OnvifTestSupport.JobTest {

    private static final String IP = "127.0.0.68";

    @BeforeAll
    void start() throws Exception {
        // The JobTest setup starts the device under this manufacturer name, activates the factory
        // and initialises one driver that all tests of the class share.
        start(IP, "Honeywell", true);
    }

    /**
     * Limits the query to the first camera's first video source, between the two given times.
     */
    private List<Recording> recordings(DateTime from, DateTime to) {
        return driver.getEdgeStorage().get().getRecordings(RecordingQueryOptions.builder().startTime(from).endTime(to)
                .dataSources(ImmutableList.of(driver.getCameraDevices().get(0).getVideoDataSources().get(0))).build());
    }

    @Test
    void recordingsOfTheLastDayAndOfAnHourAreFound() {
        DateTime now = DateTime.now();
        List<Recording> day = recordings(now.minusDays(1), now);
        assertEquals(2, day.size());
        assertEquals(Optional.of(new Resolution(320, 240)), day.get(0).getResolution());
        assertEquals("video/h264", day.get(0).getMimeType().toString());
        // Example: if the first recording starts at T, a query from T+10 min to T+20 min must
        // return one recording cut to exactly that window, not the whole recording.
        DateTime from = day.get(0).getStartTime().plusMinutes(10);
        List<Recording> part = recordings(from, from.plusMinutes(10));
        assertEquals(1, part.size());
        assertEquals(from, part.get(0).getStartTime());
        assertEquals(from.plusMinutes(10), part.get(0).getEndTime());
    }

    @Test
    void replayBringsVideoAndAudioWithTheirRecordedTimes() throws Exception {
        EdgeStorage storage = driver.getEdgeStorage().get();
        DateTime now = DateTime.now();
        DateTime start = recordings(now.minusDays(1), now).get(0).getStartTime();
        BlockingQueue<DateTime> times = new LinkedBlockingQueue<>();
        ReplayControl video = storage.getReplayControl(driver.getCameraDevices().get(0).getVideoDataSources().get(0), start).get();
        ((VideoDataSource) video).setRTPReceiver(new RTPReceiver() {
            @Override
            public void newRTPPacket(RTPPacket packet) {
                times.add(packet.getDateTime());
            }

            @Override
            public void setClockRate(int clockRate) {
            }
        });
        video.resume();
        // The first replayed video packet must carry exactly the recording's start time. poll
        // returns null after 10 seconds without a packet, which fails the assertion.
        assertEquals(start, times.poll(10, TimeUnit.SECONDS));
        video.stop();

        BlockingQueue<DateTime> audioTimes = new LinkedBlockingQueue<>();
        ReplayControl audio = storage.getReplayControl(driver.getAudioInputDevices().get(0).getDataSources().get(0), start).get();
        ((AudioDataSource) audio).setAudioReceiver(frame -> audioTimes.add(frame.getDateTime()));
        audio.resume();
        DateTime first = audioTimes.poll(10, TimeUnit.SECONDS);
        // An audio frame need not land exactly on the start. The first one must fall within the
        // first second, with the start itself included.
        assertFalse(first.isBefore(start));
        assertTrue(first.isBefore(start.plusSeconds(1)));
        audio.stop();
    }
}
