/*
 * Holds pan, tilt and zoom limit pairs, each of which stays null until its builder method runs.
 * The builder writes into a single PTZLimits and build returns that same object, so builder calls
 * made after build still change it. copy makes the builder write into the given object itself.
 * Each limits method takes max before min and rejects a min above max, so panLimits(10, 20) throws
 * IllegalArgumentException.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.Preconditions;

public class PTZLimits
{
   private LimitPair panLimits;
   private LimitPair tiltLimits;
   private LimitPair zoomLimits;

   public LimitPair getPanLimits()
   {
      return panLimits;
   }

   public LimitPair getTiltLimits()
   {
      return tiltLimits;
   }

   public LimitPair getZoomLimits()
   {
      return zoomLimits;
   }

   public static Builder builder()
   {
      return new Builder();
   }

   public static class Builder
   {
      private PTZLimits ptzLimits = new PTZLimits();

      private Builder()
      {

      }

      public Builder copy(PTZLimits ptzLimits)
      {
         this.ptzLimits = ptzLimits;
         return this;
      }

      public Builder panLimits(int max, int min)
      {
         Preconditions.checkArgument(min <= max);
         ptzLimits.panLimits = new LimitPair(max, min);
         return this;
      }

      public Builder tiltLimits(int max, int min)
      {
         Preconditions.checkArgument(min <= max);
         ptzLimits.tiltLimits = new LimitPair(max, min);
         return this;
      }

      public Builder zoomLimits(int max, int min)
      {
         Preconditions.checkArgument(min <= max);
         ptzLimits.zoomLimits = new LimitPair(max, min);
         return this;
      }

      public PTZLimits build()
      {
         return ptzLimits;
      }
   }
}
