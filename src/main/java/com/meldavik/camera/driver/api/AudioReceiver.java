/*
 * A single-method callback, so a lambda can take each audio buffer as it arrives.
 */
package com.meldavik.camera.driver.api;

/**
 * Receives audio from an {@link AudioDataSource}.
 */
@FunctionalInterface
public interface AudioReceiver
{
   void newDataFrame(AudioData data);
}
