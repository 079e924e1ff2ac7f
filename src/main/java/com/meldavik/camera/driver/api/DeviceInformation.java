package com.meldavik.camera.driver.api;

import java.util.Objects;

/**
 * Holds a device's identity. Only the builder fills it in; afterwards every field except vendor is
 * fixed.
 */
public class DeviceInformation
{

   private String id;
   private String vendor;
   private String modelNumber;
   private String serialNumber;
   private String macAddress;
   private String firmwareVersion;
   private DeviceTypeEnum deviceType;
   private String friendlyName;

   /**
    * Devices which use the default constructor should use the builder to populate the DeviceInformation.
    */
   private DeviceInformation()
   {
      // Do nothing
   }

   /**
    * @return The id to model and serial number combination, or another globally unique identifier
    */
   public String getId()
   {
      return id;
   }

   /**
    * @return The vendor specified model number.
    */
   public String getModelNumber()
   {
      return modelNumber;
   }

   /**
    * @return The vendor specified serial number.
    */
   public String getSerialNumber()
   {
      return serialNumber;
   }

   /**
    * @return The vendor's name. Examples of this may include Meldavik or Bosch.
    */
   public String getVendor() {
      return vendor;
   }

   /**
    * This is the only setter. Unlike the builder it accepts null, so getVendor may return null.
    */
   public void setVendor(String vendor)
   {
      this.vendor = vendor;
   }

   /**
    * @return the MAC Address.
    */
   public String getMacAddress()
   {
      return macAddress;
   }

   /**
    * @return The firmware version reported by the device.
    */
   public String getFirmwareVersion()
   {
      return firmwareVersion;
   }

   /**
    * @return The type of device.
    */
   public DeviceTypeEnum getDeviceType()
   {
      return deviceType;
   }

   /**
    * @return The reported device name. This does not have to be unique.
    */
   public String getDeviceName()
   {
      return friendlyName;
   }

   public static Builder builder()
   {
      return new Builder();
   }

   /**
    * Takes the settings in the current DeviceInformation and returns a builder that can be used to modify these
    * settings and eventually build a new DeviceInformation instance. 
    * @return the builder
    */
   public Builder copyBuilder()
   {
      return new Builder(this);
   }

   /**
    * Builder used to populate the various properties of {@code DeviceInformation} 
    */
   public static class Builder
   {

      private String id;
      private String vendor;
      private String modelNumber;
      private String serialNumber;
      private String macAddress;
      private String firmwareVersion;
      private DeviceTypeEnum deviceType;
      private String friendlyName;

      /**
       * Starts from clear(), so every string is empty and the type is CAMERA rather than null.
       */
      public Builder()
      {
         clear();
      }

      /**
       * Copies the fields directly without calling clear(), so a null vendor set through setVendor
       * is carried over.
       */
      public Builder(DeviceInformation original)
      {
         this.id = original.getId();
         this.vendor = original.getVendor();
         this.modelNumber = original.getModelNumber();
         this.serialNumber = original.getSerialNumber();
         this.macAddress = original.getMacAddress();
         this.firmwareVersion = original.getFirmwareVersion();
         this.deviceType = original.getDeviceType();
         this.friendlyName = original.getDeviceName();
      }

      /**
       * Empty strings instead of null let build call isEmpty on the model, serial and name without
       * null checks.
       */
      public Builder clear()
      {
         this.id = "";
         this.vendor = "";
         this.modelNumber = "";
         this.serialNumber = "";
         this.macAddress = "";
         this.firmwareVersion = "";
         this.deviceType = DeviceTypeEnum.CAMERA;
         this.friendlyName = "";
         return this;
      }

      /**
       * Each setter rejects null with NullPointerException, which keeps the builder's fields
       * non-null.
       */
      public Builder withId(String id)
      {
         this.id = Objects.requireNonNull(id);
         return Builder.this;
      }

      public Builder withModelNumber(String model)
      {
         this.modelNumber = Objects.requireNonNull(model);
         return Builder.this;
      }

      public Builder withSerialNumber(String serial)
      {
         this.serialNumber = Objects.requireNonNull(serial);
         return Builder.this;
      }

      public Builder withVendor(String vendor)
      {
         this.vendor = Objects.requireNonNull(vendor);
         return Builder.this;
      }

      public Builder withMacAddress(String mac)
      {
         this.macAddress = Objects.requireNonNull(mac);
         return Builder.this;
      }

      public Builder withFirmwareVersion(String version)
      {
         this.firmwareVersion = Objects.requireNonNull(version);
         return Builder.this;
      }

      public Builder withDeviceType(DeviceTypeEnum type)
      {
         this.deviceType = Objects.requireNonNull(type);
         return Builder.this;
      }

      public Builder withFriendlyName(String name)
      {
         this.friendlyName = Objects.requireNonNull(name);
         return Builder.this;
      }

      /**
       * Copies every field, then derives a name when none was given.
       */
      public DeviceInformation build()
      {
         final DeviceInformation info = new DeviceInformation();
         info.id = this.id;
         info.vendor = this.vendor;
         info.modelNumber = this.modelNumber;
         info.serialNumber = this.serialNumber;
         info.macAddress = this.macAddress;
         info.firmwareVersion = this.firmwareVersion;
         info.deviceType = this.deviceType;
         info.friendlyName = this.friendlyName;
         // If the friendlyName is not set, then attempt to set it based on the device type, model, and serial.
         if(friendlyName.isEmpty())
         {
            // Example: CAMERA with model "X1" and serial "42" gives "IP Camera - X1-42". Model
            // only gives "IP Camera - X1", and neither gives "IP Camera".
            final StringBuilder nameBuilder = new StringBuilder();
            // Known device types get a readable label; any other type uses its string form.
            switch (deviceType)
            {
               case CAMERA:
                  nameBuilder.append("IP Camera");
                  break;
               case ENCODER:
                  nameBuilder.append("Encoder");
                  break;
               case RECORDER:
                  nameBuilder.append("Recorder");
                  break;
               // Only UNKNOWN reaches this case, and its toString gives the lowercase label
               // "unknown".
               default:
                  nameBuilder.append(deviceType.toString());
                  break;
            }
            // Attempt at determining the best name based on given inputs.
            if (!modelNumber.isEmpty() && !serialNumber.isEmpty())
            {
               // Model and serial are joined by a bare hyphen after the " - " separator.
               nameBuilder.append(" - ").append(modelNumber).append("-").append(serialNumber);
            }
            else if (!modelNumber.isEmpty())
            {
               nameBuilder.append(" - ").append(modelNumber);
            }
            else if (!serialNumber.isEmpty())
            {
               nameBuilder.append(" - ").append(serialNumber);
            }
            // Only the built object gets the generated name. The builder's own friendlyName stays
            // empty, so a later build derives the name again.
            info.friendlyName = nameBuilder.toString();
         }
         return info;
      }
   }
}
