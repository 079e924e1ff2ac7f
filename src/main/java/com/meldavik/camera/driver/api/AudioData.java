/*
 * A mutable holder that pairs one audio buffer with its time. Each setter returns this, so both
 * fields can be set in one chained expression. Nothing is checked, and a field that is never set
 * reads as null.
 */
package com.meldavik.camera.driver.api;

import java.nio.ByteBuffer;

import org.joda.time.DateTime;

/**
 * One buffer of audio handed to an {@link AudioReceiver}. The time may be null when the source
 * has none.
 */
public class AudioData
{
   private ByteBuffer data;
   private DateTime dateTime;

   public ByteBuffer getData()
   {
      return data;
   }

   public AudioData setData(ByteBuffer data)
   {
      this.data = data;
      return this;
   }

   public DateTime getDateTime()
   {
      return dateTime;
   }

   public AudioData setDateTime(DateTime dateTime)
   {
      this.dateTime = dateTime;
      return this;
   }
}
