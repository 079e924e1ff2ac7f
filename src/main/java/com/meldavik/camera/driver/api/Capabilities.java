package com.meldavik.camera.driver.api;

/**
 * List of capabilities that might be provided
 * by the camera device.  If the capability is 
 * not contained, then the {@link CameraDevice}
 * implementation should throw an 
 * {@link UnsupportedOperationException}
 * 
 */
public enum Capabilities
{
   
   /**
    * Support for {@link PTZController#setPosition(PTZPosition)} </br>
    * Note: Do not count on all values being set to the PTZPosition, some of them will ignored.
    */
   SET_POSITION,
   
   /**
    * Support for {@link PTZController#getPosition()}
    */
   GET_POSITION,
   
   /**
    * Each constant marks one feature. When it is absent, the matching CameraDevice call should
    * throw UnsupportedOperationException.
    */
   SET_CREDENTIALS,
   
   GET_PAN_VELOCITY,
   
   SET_PAN_TILT_VELOCITY,
   
   GET_TILT_VELOCITY,
   
   GET_ZOOM_VELOCITY,
   
   SET_ZOOM_VELOCITY,
   
   GET_FOCUS_VELOCITY,
   
   SET_FOCUS_VELOCITY,
   
   GET_FOCUS_POSITION,
   
   SET_FOCUS_POSITION,
   
   GET_IRIS_VELOCITY,
   
   SET_IRIS_VELOCITY,
   
   GET_IRIS_POSITION,
   
   SET_IRIS_POSITION,
   
   GET_PTZ_PATTERNS,
   
   TRIGGER_PTZ_PATTERNS,
  
   GET_PTZ_PRESETS,
   
   TRIGGER_PTZ_PRESETS,
   
   RELATIVE_PAN_TILT,
   
   GET_STREAM_SETTINGS,
   
   SET_STREAM_SETTINGS,

   /**
    * Preset create, delete and reposition are separate flags, so a driver can support any subset
    * of them.
    */
   PTZ_PRESET_CREATE,

   PTZ_PRESET_DELETE,

   PTZ_PRESET_REPOSITION
}
