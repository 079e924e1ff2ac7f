/*
 * A single-method callback, so a lambda can take each video frame as it arrives.
 */
package com.meldavik.camera.driver.api;

/**
 * Receives encoded video frames from a {@link VideoDataSource}.
 */
@FunctionalInterface
public interface VideoReceiver
{
   void newDataFrame(VideoFrame frame);
}
