/*
 * Keeps the pipelines a subclass builds for its tracks in two lists. addPipeline puts each new
 * pipeline in added; start starts each one and moves it to running; stop stops both lists and
 * empties them. All three methods lock the receiver, so tracks can be added while others run, and
 * a later start picks up only the newcomers.
 */
package com.meldavik.camera.driver.rtsp;

import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.util.ArrayList;
import java.util.List;

/**
 * A tap on the RTP packets of a video source: for each track the source hands it a copy of the
 * raw RTP stream, and the subclass builds the pipeline that consumes it.
 */
public abstract class MediaReceiver {

    /**
     * Pipelines that are built but not started yet.
     */
    private final List<Pipeline> added = new ArrayList<>();
    private final List<Pipeline> running = new ArrayList<>();

    /**
     * @param source gives the track's RTP packets
     * @return the pipeline that consumes them, built but not started
     */
    protected abstract Pipeline createPipeline(Source source, TrackInformation trackInfo);

    public synchronized void addPipeline(Source source, TrackInformation trackInfo) {
        added.add(createPipeline(source, trackInfo));
    }

    /**
     * Starts the pipelines added since the last start; those already running are left alone.
     */
    public synchronized void start() {
        for (Pipeline pipeline : added) {
            // If start throws, that pipeline and the ones after it stay in added, and a later stop
            // still reaches them.
            pipeline.start();
            running.add(pipeline);
        }
        added.clear();
    }

    /**
     * Stops and forgets every pipeline, started or not.
     */
    public synchronized void stop() {
        Suppressor suppressor = Suppressor.start()
                .doSuppressedForEach(running, Pipeline.STOP_ACTION)
                .doSuppressedForEach(added, Pipeline.STOP_ACTION);
        // Both lists are cleared before finish is called, so even if finish reports a failure, the
        // receiver holds no pipelines afterwards.
        running.clear();
        added.clear();
        suppressor.finish();
    }
}
