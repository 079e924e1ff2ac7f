/*
 * Changes only how a track transform is built, leaving all timing to the parent correlator.
 */
package com.meldavik.camera.driver.meldavik;

import com.meldavik.camera.driver.rtsp.RtcpTimestampCorrelator;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.reception.RtpClock;
import com.meldavik.stargate.media.util.RtspControlUri;

import java.util.Optional;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Times RTP packets like its parent and, at debug level, logs for each packet the time its clock
 * gives next to the time it arrived, to show how far the camera's clock drifts.
 */
public class MeldavikDebugRtcpCorrelator extends RtcpTimestampCorrelator {
    private static final Logger LOG = LoggerFactory.getLogger(MeldavikDebugRtcpCorrelator.class);

    @Override
    public Transform getTrackTransform(RtpClock clock, RtspControlUri control) {
        // The debug level is checked once, when the transform is built: with debug off the clock
        // passes on untouched, so packets cost no logging, and turning debug on later does not
        // change transforms already made.
        if (!LOG.isDebugEnabled()) {
            return super.getTrackTransform(clock, control);
        }
        // The wrapping clock returns exactly what the real clock gave, so logging never alters the
        // times.
        return super.getTrackTransform(buffer -> {
            Optional<DateTime> arrival = buffer.getTimeReferenceOpt();
            Optional<DateTime> time = clock.timeOf(buffer);
            LOG.debug("{}: RTP time {}, arrived {}", control.getControlUri(), time.orElse(null), arrival.orElse(null));
            return time;
        }, control);
    }
}
