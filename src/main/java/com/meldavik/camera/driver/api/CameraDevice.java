package com.meldavik.camera.driver.api;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.nio.ByteBuffer;
import java.util.Optional;

/**
 * 
 * This interface provides methods accessing information specific to this camera
 * and performing specific functions with this camera.
 * 
 * The drivers may implement any of these methods or they may throw
 * UnsupportedOperationExceptions if the feature does not exist, or JavaDoc
 * exceptions on how to invoke the methods.
 * 
 */
public interface CameraDevice
{

   /**
    * Timeouts for stream configuration requests: 60000 ms is a 60 s read timeout and 5000 ms is a
    * 5 s connect timeout. Interface fields are implicitly public static final.
    */
   int STREAM_SET_CONFIG_READ_TIMEOUT_MS = 60000;
   int STREAM_SET_CONFIG_CONNECT_TIMEOUT_MS = 5000;

   /**
    * Returns an immutable set of Capabilities
    * 
    * 
    * @see Capabilities
    * 
    * @return capabilities
    */
   ImmutableSet<Capabilities> getCapabilities();

   /**
    * Returns the id of the device. 
    * 
    * The id is combined with the Device Driver to uniquely identify
    * an instance of this device within the farm.
    *
    * @return the id
    */
   String getId();

   /**
    * Returns a friendly name for the camera.
    * The friendly name is for human comprehension and has no requirement to be unique.
    *
    * @return the device name
    */
   String getFriendlyName();

   /**
    * This is a per-camera online flag, separate from DeviceDriver.isOnline.
    */
   boolean isOnline();

   /**
    * The wildcard lets drivers return lists of their own VideoDataSource subclasses.
    */
   ImmutableList<? extends VideoDataSource> getVideoDataSources();

   /**
    * Check getCapabilities before using the controllers, since drivers may throw
    * UnsupportedOperationException for missing features.
    */
   PTZController getPTZController();

   FocusIrisController getFocusIrisController();

   /**
    * Returns the latest snap shot for this camera instance as a ByteBuffer.
    * The byte buffer will either have a backing array available or null
    * if an exception has occurred.
    * 
    * @param reso the requested resolution, if any
    * @return the snap shot
    */
   ByteBuffer getSnapShot(Optional<Resolution> reso);

   /**
    * Getter for the video stream settings for this Video Source.
    * 
    * @return an ImmutableMap where the key is a primaryId of an IStreamProfile, and the value is the VideoStreamSettings
    */
   ImmutableMap<String, VideoStreamSettings> getStreamSettings();

   /**
    * Setter for the video stream settings for the Video Source
    * 
    * @param streamSettings the new ImmutableListMultimap with a mapping between a stream profile token and a DeviceSetting
    */
   void setStreamSettings(ImmutableListMultimap<String, DeviceSetting<?>> streamSettings);

   /**
    * Hands a camera the receiver its own events go to, for cameras that raise events themselves.
    * Does nothing by default.
    *
    * @param eventReceiver the event receiver
    */
   default void setEventReceiver(EventReceiver eventReceiver)
   {
   }
}
