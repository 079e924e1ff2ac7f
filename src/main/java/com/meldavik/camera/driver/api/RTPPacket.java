/*
 * One RTP packet with its time and track number. It is built only through its Builder, and the
 * built packet has no setters. The buffer reference is kept as given, so it is shared with whoever
 * built the packet.
 */
package com.meldavik.camera.driver.api;

import java.nio.ByteBuffer;

import org.joda.time.DateTime;

/**
 * One RTP packet, header included, handed to an {@link RTPReceiver}. The track number counts from 1.
 */
public class RTPPacket
{
   private final ByteBuffer data;
   private final DateTime dateTime;
   private final int trackNumber;

   private RTPPacket(ByteBuffer data, DateTime dateTime, int trackNumber)
   {
      this.data = data;
      this.dateTime = dateTime;
      this.trackNumber = trackNumber;
   }

   public ByteBuffer getData()
   {
      return data;
   }

   public DateTime getDateTime()
   {
      return dateTime;
   }

   public int getTrackNumber()
   {
      return trackNumber;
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
       * Tracks count from 1, so a packet built without calling trackNumber belongs to the first
       * track.
       */
      private int trackNumber = 1;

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

      public Builder trackNumber(int trackNumber)
      {
         this.trackNumber = trackNumber;
         return this;
      }

      public RTPPacket build()
      {
         // No field is checked: data and dateTime are null if they were never set, and any int,
         // including zero or a negative number, is taken as the track.
         return new RTPPacket(data, dateTime, trackNumber);
      }
   }
}
