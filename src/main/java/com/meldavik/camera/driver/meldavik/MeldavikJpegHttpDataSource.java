/*
 * Polls a camera for JPEG images over HTTP and hands each one to the registered video receiver as
 * a frame. start creates a Poller thread that repeatedly GETs the current URI; on a 200 answer it
 * resets the health timer, reads the body, passes it on and then sleeps one frame interval. stop
 * asks that thread to end. The URI, encoder configuration, frame interval and receiver are shared
 * between the poller and callers, and are changed or read under one lock. Only video receivers are
 * supported; the RTP methods throw.
 */
package com.meldavik.camera.driver.meldavik;

import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.RTPReceiver;
import com.meldavik.camera.driver.api.StreamingUri;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoFrame;
import com.meldavik.camera.driver.api.VideoReceiver;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.threading.AdvancedLock;
import com.meldavik.vms.util.threading.LoopingThreadService;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MeldavikJpegHttpDataSource extends VideoDataSource {

    private static final Logger LOG = LoggerFactory.getLogger(MeldavikJpegHttpDataSource.class);

    private final AdvancedLock lock = new AdvancedLock();

    private final Client client;

    private final String id;

    private VideoEncoderConfiguration encoderConfig;

    /**
     * Starts running at construction, so the source counts as healthy for its first 30 seconds
     * even before any successful poll; only a 200 answer restarts it.
     */
    private Timer healthyTimer = Timer.createStarted(30, TimeUnit.SECONDS);

    private int frameDelayMs;

    private URI uri;

    private Poller poller;

    private VideoReceiver receiver;

    MeldavikJpegHttpDataSource(Client client, String id, VideoEncoderConfiguration encoderConfig, URI uri) {
        this.client = Preconditions.checkNotNull(client);
        this.id = Preconditions.checkNotNull(id);

        update(encoderConfig, uri);
    }

    /**
     * Called by the constructor and later to switch the camera URI or frame rate while polling;
     * null arguments are rejected.
     */
    void update(VideoEncoderConfiguration encoderConfig, URI uri) {
        // The poller reads this state under the same lock, so it always sees a consistent configuration.
        try (Resource ignored = lock.tryLock(10, TimeUnit.SECONDS)) {

            this.encoderConfig = Preconditions.checkNotNull(encoderConfig);
            this.uri = Preconditions.checkNotNull(uri);

            // Whole milliseconds between polls; for example, a frame rate of 10 gives 1000 / 10 =
            // 100 ms.
            frameDelayMs = (int) (TimeUnit.SECONDS.toMillis(1) / encoderConfig.getFramerate());
        }
    }

    /**
     * Runs on its own thread and uses the outer source's client, URI, lock and receiver; each loop
     * fetches one image.
     */
    private class Poller extends LoopingThreadService {

        protected void runOneIteration() throws Exception {
            Response response = client.target(uri)
                                      .request()
                                      .get();
            final byte[] bytes;

            // The response is closed when this block ends, so the body must be read into bytes
            // inside it.
            try (Resource ignored = response::close) {

                if (response.getStatus() != 200) {
                    LOG.info("Got a bad response from camera {}", response.getStatus());

                    // Backs off for 5 seconds without resetting the health timer, so 30 seconds of
                    // failed answers make isSessionHealthy return false.
                    TimeUnit.SECONDS.sleep(5);
                    return;
                }

                healthyTimer.reset();

                bytes = response.readEntity(byte[].class);
            }

            final int delayMsAsOfNow;

            try (Resource ignored2 = lock.tryLock(10, TimeUnit.SECONDS)) {

                // The delay is copied under the lock so that the sleep below happens after the
                // lock is released and does not hold up update or receiver changes.
                delayMsAsOfNow = frameDelayMs;
                // Frames are dropped when no receiver is set; each is stamped with the local
                // receive time in UTC, not a time from the camera.
                getVideoReceiver().ifPresent(vr -> vr.newDataFrame(VideoFrame.builder()
                                                                             .data(ByteBuffer.wrap(bytes))
                                                                             .dateTime(DateTime.now(DateTimeZone.UTC))
                                                                             .build()));
            }

            // pace polling to the configured frame rate
            Thread.sleep(delayMsAsOfNow);
        }
    }


    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public void initialize() {

    }

    @Override
    public void start() {
        try (Resource ignored = lock.tryLock(10, TimeUnit.SECONDS)) {
            // Each call builds a fresh Poller; the field keeps only the latest one for stop to
            // end.
            this.poller = new Poller();
            poller.startAsync();
        }
    }

    @Override
    public void stop() {
        try (Resource ignored = lock.tryLock(10, TimeUnit.SECONDS)) {
            // Null when start was never called.
            if (poller != null) {
                poller.stopAsync();
            }
        }
    }

    @Override
    public boolean isSessionHealthy() {
        return !healthyTimer.hasExpired(); // each 200 answer resets the timer
    }

    @Override
    public List<StreamingUri> getStreamingUris() {
        // One non-multicast entry holding the URI last passed to update.
        return Collections.singletonList(StreamingUri.builder()
                                                     .uri(uri)
                                                     .multicast(false)
                                                     .build());
    }

    @Override
    public VideoEncoderConfiguration getVideoEncoderConfiguration() {
        return encoderConfig;
    }

    @Override
    public boolean isRTPSupported() {
        return false;
    }

    @Override
    public void setVideoReceiver(final VideoReceiver receiver) {
        try (Resource ignored = lock.tryLock(10, TimeUnit.SECONDS)) {
            this.receiver = receiver;
        }
    }

    @Override
    public Optional<VideoReceiver> getVideoReceiver() {
        try (Resource ignored = lock.tryLock(10, TimeUnit.SECONDS)) {
            return Optional.ofNullable(receiver);
        }
    }

    @Override
    public void clearVideoReceiver() {
        setVideoReceiver(null);
    }

    @Override
    public void setRTPReceiver(final RTPReceiver receiver) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<RTPReceiver> getRTPReceiver() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clearRTPReceiver() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<String> getSourceParameters(final int trackNumber) {
        return Optional.empty();
    }

    @Override
    public int getNumberOfTracks() {
        return 1;  // always 1 for jpeg
    }

}
