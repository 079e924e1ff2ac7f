package com.meldavik.camera.driver.api;

import java.util.Optional;

import org.joda.time.DateTime;

/**
 * Playback controls for recorded data, exposed as a data source.
 */
public interface ReplayControl extends DataSource
{

    enum PlayDirection { FORWARD, REVERSE }

    /**
     * Pause playback.
     */
    void pause();
    /**
     * While playing in Reverse this sets the current point in time to playback at.
     * Note, it is entirely up to the implementation on what the beginning or end it has 
     * set as a value to start with when Reverse is set as the direction.
     */
    void setPlayRange(DateTime startTime, Optional<DateTime> endTime);

    /**
     * Sets the current play direction.
     * If the ReplayControl is currently paused when this is called
     * then you should probably call resume(). 
     * 
     * It would be advised to ensure both parameters of setPlayRange are supplied before
     * starting to play in Reverse.
     */
    void setPlayDirection(PlayDirection direction);
    /**
     * All playback can be 'I-Frame only' if desired, or defaulted to normal I and P-Frames.
     */
    void setIFrameInterval(int iFrameInterval);
    /**
     * Resume playback.
     */
    void resume();
    /**
     * Returns whether this replay control is rate controlled. 
     */
    boolean isRateControlled();

    /**
     * Indicates a replay that is playing has hit the end of the replay data and no 
     * additional replay data is present to continue playback.
     */
    boolean isFinished();

    /**
     * Stop the currently running replay.  Note, that the behavior of the replay will be
     * entirely dependent upon the underlying implementation.
     */
    @Override
    void stop();

    /**
     * Does nothing by default, so an implementation that needs no setup step can leave it out.
     */
    @Override
    default void initialize()
    {}
}
