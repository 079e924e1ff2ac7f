// Stand-in for the maker's stargate media library (com.meldavik.stargate.media.rtsp), written from its callers.
package com.meldavik.stargate.media.rtsp;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * An absolute-time Range header value (RFC 2326 section 3.7), such as
 * {@code clock=20240101T120000.000Z-20240101T121500.000Z}; the end may be left open.
 */
public final class Range
{
   private static final DateTimeFormatter CLOCK = DateTimeFormat.forPattern("yyyyMMdd'T'HHmmss.SSS'Z'").withZone(DateTimeZone.UTC);

   private final String value;

   private Range(String value)
   {
      this.value = value;
   }

   public static Range fromStartTime(DateTime start)
   {
      return new Range("clock=" + CLOCK.print(start) + "-");
   }

   public static Range fromParts(DateTime start, DateTime end)
   {
      return new Range("clock=" + CLOCK.print(start) + "-" + CLOCK.print(end));
   }

   /**
    * @return the header value
    */
   @Override
   public String toString()
   {
      return value;
   }
}
