/*
 * Presents one replicator output as a video data source that delivers frames directly, with RTP
 * and multicast reported as unavailable. The constructor links an inner sink to the given source
 * and starts it, so frames flow from then on. Each incoming buffer goes to whichever VideoReceiver
 * is currently set, or is dropped when none is. The encoder configuration is built once from the
 * given format and bitrate.
 */
package com.meldavik.camera.driver.fake;

import com.meldavik.camera.driver.api.MulticastInformation;
import com.meldavik.camera.driver.api.RTPReceiver;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.VideoFrame;
import com.meldavik.camera.driver.api.VideoReceiver;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("restriction")
public class FakeVideoDataSource extends VideoDataSource {

    private static final Logger LOG = LoggerFactory.getLogger(FakeVideoDataSource.class);

    /**
     * Receives buffers from the replicator output and turns each one into trackCount frames.
     */
    class VideoFrameSink implements Sink {

        @Override
        public boolean writeBuffer(WrappedBuffer frameBuffer) {
            synchronized (videoReceiver) {
                try {
                    if (videoReceiver.isPresent()) {
                        VideoReceiver receiver = videoReceiver.get();
                        // Tracks are numbered from 1: with trackCount 3, the same buffer goes out
                        // as tracks 1, 2 and 3, with the read buffer fetched again for each track.
                        // A trackCount of 0 or less sends nothing.
                        for (int i = 1; i <= trackCount; i++) {
                            // The get on the time reference throws NoSuchElementException when the
                            // buffer has none; the catch below logs it.
                            VideoFrame frame = VideoFrame.builder().data(frameBuffer.getBufferForRead().nioBuffer())
                                    .dateTime(frameBuffer.getTimeReferenceOpt().get()).track(i).build();
                            receiver.newDataFrame(frame);
                        }
                        
                    } 
                } catch (RuntimeException ex) {
                    // Receiver and buffer errors are only logged, so the sink keeps accepting
                    // buffers; writeBuffer returns true in every case.
                    LOG.warn("Caught ex from downstream:", ex);
                }
            }
            return true;
        }

        @Override
        public void stop() {}
    }

    private String id;
    private String fmtp;
    private Optional<VideoReceiver> videoReceiver = Optional.empty();
    private int trackCount;
    private VideoEncoderConfiguration encoderConfig;

    public FakeVideoDataSource(String id, Source src, VideoFormat videoFormat, 
            String fmtp, int trackCount, int bitrate) {
        LOG.info("Creating new fake video data source for {}", id);
        this.trackCount = trackCount;
        // From this point buffers arrive even if no receiver has been set yet; until one is set
        // they are dropped.
        src.setLinkOut(new VideoFrameSink());
        src.start();
        this.id = id;
        this.fmtp = fmtp;
        // Frame rate and resolution are fixed at 30 fps and 1920x1080 whatever the file holds;
        // only the format and bitrate come from the caller.
        this.encoderConfig = VideoEncoderConfiguration.builder()
                .withBitsPerSecond(bitrate)
                .withFormat(videoFormat)
                .withFramesPerSecond(30)
                .withResolution(1920, 1080).build();
    }
    
    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public VideoEncoderConfiguration getVideoEncoderConfiguration() {
        return encoderConfig;
    }

    @Override
    public synchronized void setVideoReceiver(VideoReceiver receiver) {
        // A null receiver is stored as empty, which has the same effect as clearVideoReceiver.
        this.videoReceiver = Optional.ofNullable(receiver);
    }

    @Override
    public synchronized Optional<VideoReceiver> getVideoReceiver() {
        return this.videoReceiver;
    }

    @Override
    public synchronized void clearVideoReceiver() {
        this.videoReceiver = Optional.empty();
    }

    /**
     * Frames reach consumers only through the VideoReceiver; the RTP methods below store nothing.
     */
    @Override
    public boolean isRTPSupported() {
        return false;
    }

    @Override
    public void setRTPReceiver(RTPReceiver receiver) {}

    @Override
    public Optional<RTPReceiver> getRTPReceiver() {
        return Optional.empty();
    }

    @Override
    public void clearRTPReceiver() {}

    @Override
    public Optional<String> getSourceParameters(int trackNumber) {
        // The same fmtp line is returned for every track number; the result is empty when the
        // source had none.
        return Optional.ofNullable(this.fmtp);
    }
    
    @Override
    public int getNumberOfTracks() {
        return this.trackCount;
    }

    @Override
    public Optional<MulticastInformation> getMulticastConnectionInformation() {
        return Optional.empty();
    }

    @Override
    public void requestSynchronizationPoint() {}

    @Override
    public void initialize() {}

    /**
     * Reports ready, and isSessionHealthy reports healthy, in every case, since initialize, start
     * and stop do nothing.
     */
    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public void start() {}

    @Override
    public void stop() {}

    @Override
    public boolean isSessionHealthy() {
        return true;
    }
}
