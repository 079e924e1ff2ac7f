/*
 * An immutable record of vendor, free-text models and device type, set once in the constructor. No
 * field is checked, so any of them may be null. It has no equals or hashCode, so two descriptions
 * holding the same values are still compared by identity.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;

/**
 * A kind of device a driver supports: its vendor, the models (free text) and its type.
 */
public class DeviceDescription
{
   private final String vendor;
   private final String models;
   private final DeviceTypeEnum deviceType;

   public DeviceDescription(String vendor, String models, DeviceTypeEnum deviceType)
   {
      this.vendor = vendor;
      this.models = models;
      this.deviceType = deviceType;
   }

   public String getVendor()
   {
      return vendor;
   }

   public String getModels()
   {
      return models;
   }

   public DeviceTypeEnum getDeviceType()
   {
      return deviceType;
   }

   @Override
   public String toString()
   {
      // omitNullValues is not called, so a null field prints as null.
      return MoreObjects.toStringHelper(this).add("vendor", vendor).add("models", models)
            .add("deviceType", deviceType).toString();
   }
}
