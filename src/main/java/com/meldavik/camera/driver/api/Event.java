/*
 * Base class for device events. Subclasses hand all five fields to the protected constructor, and
 * no setter can change them after that. equals and hashCode both use all five fields, so events
 * can be collected in sets or used as map keys by value.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.Objects;

import org.joda.time.DateTime;

/**
 * An event a device reports: which device and source it concerns, when it happened, its type
 * and whether it became active or inactive. Compared by value.
 */
public abstract class Event
{
   private final String deviceId;
   private final DateTime eventTime;
   private final DriverEventType eventType;
   /**
    * A Boolean rather than a boolean, so it can be null; a caller that unboxes a null result of
    * isActive gets NullPointerException.
    */
   private final Boolean active;
   private final String sourceId;

   protected Event(String deviceId, DateTime eventTime, DriverEventType eventType, Boolean active, String sourceId)
   {
      this.deviceId = deviceId;
      this.eventTime = eventTime;
      this.eventType = eventType;
      this.active = active;
      this.sourceId = sourceId;
   }

   public String getDeviceId()
   {
      return deviceId;
   }

   public DateTime getEventTime()
   {
      return eventTime;
   }

   public DriverEventType getEventType()
   {
      return eventType;
   }

   public Boolean isActive()
   {
      return active;
   }

   public String getSourceId()
   {
      return sourceId;
   }

   @Override
   public boolean equals(Object other)
   {
      if (this == other)
      {
         return true;
      }
      // Any subclass passes this test, so events of two different subclasses holding the same five
      // values are equal.
      if (!(other instanceof Event))
      {
         return false;
      }
      Event that = (Event) other;
      // Objects.equal treats two nulls as equal, so fields left unset match each other.
      return Objects.equal(deviceId, that.deviceId)
            && Objects.equal(eventTime, that.eventTime)
            && eventType == that.eventType
            && Objects.equal(active, that.active)
            && Objects.equal(sourceId, that.sourceId);
   }

   @Override
   public int hashCode()
   {
      // Hashes the same fields that equals compares, so equal events land in the same bucket.
      return Objects.hashCode(deviceId, eventTime, eventType, active, sourceId);
   }
}
