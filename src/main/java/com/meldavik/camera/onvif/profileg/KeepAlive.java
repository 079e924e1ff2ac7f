/*
 * A Guava scheduled service that keeps sending an RTSP request on one session. Each run tries
 * GET_PARAMETER. If the device answers 405 or 501, it switches to OPTIONS for that run and all
 * later ones. Failures are logged and recorded in lastFailed instead of being thrown, so the
 * schedule keeps going and isHealthy reports the latest outcome. Nothing is sent until the service
 * is started through the Guava Service lifecycle.
 */
package com.meldavik.camera.onvif.profileg;

import com.google.common.util.concurrent.AbstractScheduledService;
import com.meldavik.stargate.media.rtsp.RtspRequestBuilder;
import com.meldavik.stargate.media.rtsp.client.RtspClient;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a replay session alive: GET_PARAMETER with the session at half its timeout, or OPTIONS
 * where the device does not know GET_PARAMETER.
 */
class KeepAlive extends AbstractScheduledService {
    private static final Logger LOG = LoggerFactory.getLogger(KeepAlive.class);

    private final long periodSeconds;
    private final RtspClient client;
    private final URI contentBase;
    private final String sessionId;
    /**
     * Both flags are volatile because runs may execute on scheduler threads while isHealthy reads
     * lastFailed from other threads.
     */
    private volatile boolean useOptions = false;
    private volatile boolean lastFailed = false;

    KeepAlive(long keepaliveSeconds, RtspClient client, URI contentBase, String sessionId) {
        // Half the timeout, but at least one second: 60 gives 30, 3 gives 1, and 0 or 1 would give
        // 0, which max raises to 1.
        this.periodSeconds = Math.max(1, keepaliveSeconds / 2);
        this.client = client;
        this.contentBase = contentBase;
        this.sessionId = sessionId;
    }

    /**
     * False once a keep-alive failed (until one succeeds again) or the service stopped.
     */
    public boolean isHealthy() {
        State state = state();
        // STARTING counts as healthy, so a service whose first run has not happened yet is not
        // reported as failed.
        return (state == State.STARTING || state == State.RUNNING) && !lastFailed;
    }

    @Override
    protected void runOneIteration() {
        try {
            if (!useOptions) {
                try {
                    client.sendRequest(new RtspRequestBuilder(RtspMethods.GET_PARAMETER, contentBase).session(sessionId).build());
                    lastFailed = false;
                    return;
                } catch (RtspClientException e) {
                    HttpResponseStatus status = e.getStatus().orElse(null);
                    // Only a 405 or 501 means the method is unknown. Any other error, or one with
                    // no status, is rethrown to the outer catch and counted as a failure without
                    // switching methods.
                    if (!RtspResponseStatuses.METHOD_NOT_ALLOWED.equals(status) && !RtspResponseStatuses.NOT_IMPLEMENTED.equals(status)) {
                        throw e;
                    }
                    // Control falls through to OPTIONS in this same run, so the switch costs no
                    // keep-alive.
                    useOptions = true;
                }
            }
            client.sendRequest(new RtspRequestBuilder(RtspMethods.OPTIONS, contentBase).session(sessionId).build());
            lastFailed = false;
        } catch (RuntimeException e) {
            LOG.warn("Replay keep-alive to {} failed: {}", contentBase, e.getMessage());
            lastFailed = true;
        }
    }

    @Override
    protected Scheduler scheduler() {
        // With a fixed delay, the next run starts periodSeconds after the previous one ends, so a
        // slow request pushes later runs back instead of overlapping them.
        return Scheduler.newFixedDelaySchedule(periodSeconds, periodSeconds, TimeUnit.SECONDS);
    }
}
