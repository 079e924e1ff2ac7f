/*
 * One encoded video frame with its time and track number. It is built only through its Builder,
 * and the built frame has no setters. The buffer reference is kept as given, so it is shared with
 * whoever built the frame.
 */
package com.meldavik.camera.driver.api;

import java.nio.ByteBuffer;

import org.joda.time.DateTime;

/**
 * One encoded video frame handed to a {@link VideoReceiver}. The track counts from 1.
 */
public class VideoFrame
{
   private final ByteBuffer data;
   private final DateTime dateTime;
   private final int track;

   private VideoFrame(ByteBuffer data, DateTime dateTime, int track)
   {
      this.data = data;
      this.dateTime = dateTime;
      this.track = track;
   }

   public ByteBuffer getData()
   {
      return data;
   }

   public DateTime getDateTime()
   {
      return dateTime;
   }

   public int getTrack()
   {
      return track;
   }

   public static Builder builder()
   {
      return new Builder();
   }

   public static class Builder
   {
      private ByteBuffer data;
      private DateTime dateTime;
      /**
       * Tracks count from 1, so a frame built without calling track belongs to the first track.
       */
      private int track = 1;

      private Builder()
      {
      }

      public Builder data(ByteBuffer data)
      {
         this.data = data;
         return this;
      }

      public Builder dateTime(DateTime dateTime)
      {
         this.dateTime = dateTime;
         return this;
      }

      public Builder track(int track)
      {
         this.track = track;
         return this;
      }

      public VideoFrame build()
      {
         // No field is checked: data and dateTime are null if they were never set, and any int is
         // accepted as the track.
         return new VideoFrame(data, dateTime, track);
      }
   }
}
