/*
 * A named, described PTZ movement stored on the device, which trigger starts.
 */
package com.meldavik.camera.driver.api;

/**
 * A stored PTZ movement (pattern or tour) that can be run.
 */
public interface PTZPattern
{
   String getName();

   String getDescription();

   /**
    * Starts this pattern.
    */
   void trigger();
}
