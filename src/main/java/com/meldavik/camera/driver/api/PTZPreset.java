/*
 * A stored PTZ position with an id and a description, which trigger recalls; isHomePreset marks
 * the home position.
 */
package com.meldavik.camera.driver.api;

/**
 * A stored PTZ position that can be recalled.
 */
public interface PTZPreset
{
   String getId();

   String getDescription();

   boolean isHomePreset();

   /**
    * Moves the device to this preset.
    */
   void trigger();
}
