package com.meldavik.camera.driver.api;

/**
 * Internal for Meldavik devices. Refers to the sub product types within Meldavik.
 * 
 */
public enum DeviceTypeEnum
{
   CAMERA("camera"),
   ENCODER("encoder"),
   RECORDER("recorder"),
   UNKNOWN("unknown");

   /**
    * toString returns this lowercase label, which DeviceInformation uses in generated names.
    * valueOf still expects the constant name.
    */
   private final String deviceType;

   private DeviceTypeEnum(String deviceType)
   {
      this.deviceType = deviceType;
   }

   @Override
   public String toString()
   {
      return deviceType;
   }
}
