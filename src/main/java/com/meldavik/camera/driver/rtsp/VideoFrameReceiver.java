package com.meldavik.camera.driver.rtsp;

import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.reception.MediaDepacketizer;
import com.meldavik.stargate.media.pipeline.reception.RtpUdpSanitizer;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a centrally configured media receiver specifically for video frames.
 *
 */
public abstract class VideoFrameReceiver extends MediaReceiver{

    /**
     * Sanitizer sizes are fixed and shared by every track's pipeline.
     */
    private static final int REORDER_BUF_SIZE = 100;
    private static final int SEQ_CACHE_SIZE = 1000;

    private static final Logger LOG = LoggerFactory.getLogger(VideoFrameReceiver.class);

    /**
     * One pipeline per track: the RTP/UDP sanitizer, then a depacketizer for the track's media
     * type that finds frame starts by timestamp, then delivery to newFrame.
     */
    @Override
    protected Pipeline createPipeline(Source source, TrackInformation trackInfo) {
        // Add the transform to the builder
        return Pipeline.builder().source(source)
                .transform(new RtpUdpSanitizer(REORDER_BUF_SIZE, SEQ_CACHE_SIZE))
                .transform(MediaDepacketizer.builder(trackInfo.getMediaType())
                        .withFrameStartDetector(MediaDepacketizer.timestampDemarcator()).build())
                .sink(new VideoFrameSink(trackInfo))
                .build();

    }

    /**
     * Implement this method to receive the data from the video frame.
     *
     * @param frame The video frame data as a byte buffer.
     */
    protected abstract void newFrame(ByteBuffer frame, TrackInformation trackInfo);

    /**
     * Called if an exception occurs. Defaults to just logging it. Derived classes should override this so that they log the error
     * in a way that makes sense for the context of the implementation and that does not cause usability or security problems.
     */
    protected void unhandledException(Exception e) {
        LOG.error("Received unhandled exception while processing video frame", e);
    }

    /**
     * A sink implementation for streaming video frames to the frame function.
     *
     */
    private class VideoFrameSink implements Sink {

        /**
         * Passed unchanged with every frame so implementations can tell tracks apart.
         */
        private TrackInformation trackInfo;

        VideoFrameSink(TrackInformation info) {
            trackInfo = info;
        }

        @Override
        public void stop() {
            // do nothing
        }

        @Override
        public boolean writeBuffer(WrappedBuffer buffer) {
            try {
                // Exceptions from newFrame go to unhandledException and are not rethrown.
                // Returning true keeps the pipeline flowing. Errors are not caught.
                VideoFrameReceiver.this.newFrame(buffer.getBufferForRead().nioBuffer(), trackInfo);
            } catch (Exception e) {
            	unhandledException(e);

            }
            return true;
        }
    }
}
