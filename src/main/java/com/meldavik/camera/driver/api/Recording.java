/*
 * An immutable description of recorded media, built only through its Builder. No field is checked,
 * so any of them may be null. Resolution and frame rate are stored as nullable values and wrapped
 * in Optional only when read. Start time, end time and media type are returned as stored, nulls
 * included.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;
import com.google.common.net.MediaType;

import java.util.Optional;

import org.joda.time.DateTime;

/**
 * One stretch of recorded media on a device's edge storage. Resolution and frame rate are known
 * for video only, and not always then.
 */
public class Recording
{
   private final DateTime startTime;
   private final DateTime endTime;
   private final Resolution resolution;
   /**
    * A boxed Double, so null can stand for an unknown rate; getFramerate turns that null into
    * Optional.empty.
    */
   private final Double framerate;
   private final MediaType mimeType;

   private Recording(DateTime startTime, DateTime endTime, Resolution resolution, Double framerate, MediaType mimeType)
   {
      this.startTime = startTime;
      this.endTime = endTime;
      this.resolution = resolution;
      this.framerate = framerate;
      this.mimeType = mimeType;
   }

   public DateTime getStartTime()
   {
      return startTime;
   }

   public DateTime getEndTime()
   {
      return endTime;
   }

   public Optional<Resolution> getResolution()
   {
      // ofNullable maps a null field to empty, so this getter never returns null.
      return Optional.ofNullable(resolution);
   }

   public Optional<Double> getFramerate()
   {
      return Optional.ofNullable(framerate);
   }

   public MediaType getMimeType()
   {
      return mimeType;
   }

   public static Builder builder()
   {
      return new Builder();
   }

   public static class Builder
   {
      private DateTime startTime;
      private DateTime endTime;
      private Resolution resolution;
      private Double framerate;
      private MediaType mimeType;

      private Builder()
      {
      }

      public Builder startTime(DateTime startTime)
      {
         this.startTime = startTime;
         return this;
      }

      public Builder endTime(DateTime endTime)
      {
         this.endTime = endTime;
         return this;
      }

      public Builder resolution(Resolution resolution)
      {
         this.resolution = resolution;
         return this;
      }

      public Builder framerate(Double framerate)
      {
         this.framerate = framerate;
         return this;
      }

      public Builder mimeType(MediaType mimeType)
      {
         this.mimeType = mimeType;
         return this;
      }

      /**
       * The builder keeps its fields after build, so calling it twice yields two recordings with
       * the same values.
       */
      public Recording build()
      {
         return new Recording(startTime, endTime, resolution, framerate, mimeType);
      }
   }

   @Override
   public String toString()
   {
      // omitNullValues drops unset fields, so a recording with only its times set prints just
      // startTime and endTime.
      return MoreObjects.toStringHelper(this)
            .add("startTime", startTime)
            .add("endTime", endTime)
            .add("resolution", resolution)
            .add("framerate", framerate)
            .add("mimeType", mimeType)
            .omitNullValues()
            .toString();
   }
}
