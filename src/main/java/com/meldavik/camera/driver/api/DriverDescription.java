/*
 * Describes a driver: its id, its version, its name and the device kinds it supports. It is built
 * only through its Builder, whose build checks that driverId is set and then hands all fields to
 * the private constructor. The built object has no setters, and supportedDevices is an
 * ImmutableList, so nothing in it can change after build.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.UUID;

/**
 * What a driver factory offers: a driver id, its version, its name and the devices it supports.
 */
public class DriverDescription
{
   private final UUID driverId;
   private final int driverVersion;
   private final String name;
   private final ImmutableList<DeviceDescription> supportedDevices;

   private DriverDescription(UUID driverId, int driverVersion, String name, ImmutableList<DeviceDescription> supportedDevices)
   {
      this.driverId = driverId;
      this.driverVersion = driverVersion;
      this.name = name;
      this.supportedDevices = supportedDevices;
   }

   public UUID getDriverId()
   {
      return driverId;
   }

   public int getDriverVersion()
   {
      return driverVersion;
   }

   public String getName()
   {
      return name;
   }

   public ImmutableList<DeviceDescription> getSupportedDevices()
   {
      return supportedDevices;
   }

   public static Builder builder()
   {
      return new Builder();
   }

   public static class Builder
   {
      private UUID driverId;
      /**
       * Stays at zero when driverVersion is never called.
       */
      private int driverVersion;
      private String name;
      /**
       * Defaults to an empty list, so a driver that never calls supportedDevices still gets a
       * non-null list.
       */
      private ImmutableList<DeviceDescription> supportedDevices = ImmutableList.of();

      private Builder()
      {
      }

      public Builder driverId(UUID driverId)
      {
         this.driverId = driverId;
         return this;
      }

      public Builder driverVersion(int driverVersion)
      {
         this.driverVersion = driverVersion;
         return this;
      }

      public Builder name(String name)
      {
         this.name = name;
         return this;
      }

      /**
       * A null passed here replaces the empty default and reaches the built object as null.
       */
      public Builder supportedDevices(ImmutableList<DeviceDescription> supportedDevices)
      {
         this.supportedDevices = supportedDevices;
         return this;
      }

      public DriverDescription build()
      {
         // driverId is the only required field; name may stay null and the version may stay zero.
         // A missing id throws NullPointerException with this message.
         Preconditions.checkNotNull(driverId, "driverId is a required field");
         return new DriverDescription(driverId, driverVersion, name, supportedDevices);
      }
   }

   @Override
   public String toString()
   {
      return MoreObjects.toStringHelper(this)
            .add("driverId", driverId)
            .add("driverVersion", driverVersion)
            .add("name", name)
            .add("supportedDevices", supportedDevices)
            .toString();
   }
}
