/*
 * The encoding of a video source, built only through its Builder and fixed after build. The
 * Builder offers two ways to give the resolution and two ways to give the bit rate, and each pair
 * ends in the same field. equals and hashCode cover all four fields, so two configurations can be
 * compared directly, for example to see whether a device setting changed.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;

import java.util.Objects;

/**
 * The encoding a video source delivers: format, resolution, frame rate and bit rate. Compared by
 * value. Fields that were not given are null (format, resolution) or zero.
 */
public class VideoEncoderConfiguration
{
   private final VideoFormat format;
   private final Resolution resolution;
   /**
    * A primitive float, so an unset frame rate reads as 0 rather than null.
    */
   private final float framerate;
   private final int bitsPerSecond;

   private VideoEncoderConfiguration(VideoFormat format, Resolution resolution, float framerate, int bitsPerSecond)
   {
      this.format = format;
      this.resolution = resolution;
      this.framerate = framerate;
      this.bitsPerSecond = bitsPerSecond;
   }

   public VideoFormat getFormat()
   {
      return format;
   }

   public Resolution getResolution()
   {
      return resolution;
   }

   public float getFramerate()
   {
      return framerate;
   }

   public int getBitsPerSecond()
   {
      return bitsPerSecond;
   }

   public static Builder builder()
   {
      return new Builder();
   }

   public static class Builder
   {
      private VideoFormat format;
      private Resolution resolution;
      private float framerate;
      private int bitsPerSecond;

      private Builder()
      {
      }

      public Builder withFormat(VideoFormat format)
      {
         this.format = format;
         return this;
      }

      /**
       * Wraps the two numbers in a Resolution, so both overloads leave the builder in the same
       * state.
       */
      public Builder withResolution(int width, int height)
      {
         return withResolution(new Resolution(width, height));
      }

      public Builder withResolution(Resolution resolution)
      {
         this.resolution = resolution;
         return this;
      }

      public Builder withFramesPerSecond(float framesPerSecond)
      {
         this.framerate = framesPerSecond;
         return this;
      }

      public Builder withBitsPerSecond(int bitsPerSecond)
      {
         this.bitsPerSecond = bitsPerSecond;
         return this;
      }

      public Builder withKiloBitsPerSecond(int kiloBitsPerSecond)
      {
         // Multiplies by 1000, not 1024: 4000 kbps becomes 4,000,000 bits per second. The product
         // is an int, so an input above 2,147,483 kbps wraps around.
         return withBitsPerSecond(kiloBitsPerSecond * 1000);
      }

      public VideoEncoderConfiguration build()
      {
         // Every field is optional here, so build never fails.
         return new VideoEncoderConfiguration(format, resolution, framerate, bitsPerSecond);
      }
   }

   @Override
   public boolean equals(Object other)
   {
      if (this == other)
      {
         return true;
      }
      if (!(other instanceof VideoEncoderConfiguration))
      {
         return false;
      }
      VideoEncoderConfiguration that = (VideoEncoderConfiguration) other;
      // Float.compare treats NaN as equal to NaN and tells 0.0 apart from -0.0, which matches the
      // boxed Float that hashCode uses.
      return format == that.format && Objects.equals(resolution, that.resolution)
            && Float.compare(framerate, that.framerate) == 0 && bitsPerSecond == that.bitsPerSecond;
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(format, resolution, framerate, bitsPerSecond);
   }

   @Override
   public String toString()
   {
      // A null format or resolution prints as null, since omitNullValues is not called.
      return MoreObjects.toStringHelper(this)
            .add("format", format)
            .add("resolution", resolution)
            .add("framerate", framerate)
            .add("bitsPerSecond", bitsPerSecond)
            .toString();
   }
}
