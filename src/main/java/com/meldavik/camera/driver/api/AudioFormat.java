package com.meldavik.camera.driver.api;

/**
 * The Enum AudioFormat.
 */
public enum AudioFormat
{
   /** G726 audio support. */
   G726,
   /** AAC audio support. */
   AAC,
   /**
    * Declaration order sets each constant's ordinal, so add new formats at the end.
    */
   L16,
   PCMU,
   PCMA;
}
