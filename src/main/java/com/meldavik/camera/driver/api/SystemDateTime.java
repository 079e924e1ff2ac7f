/*
 * An immutable snapshot of a device's clock: where it takes the time from, whether daylight saving
 * applies, and an optional time zone, UTC time and local time. The constructor stores all five
 * values as given, with no null checks. toString unwraps the Optionals so that missing values are
 * left out of the printed text.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;

import java.time.LocalDateTime;
import java.util.Optional;

/**
 * The clock settings of a device and its current time.
 */
public class SystemDateTime
{
   private final DateTimeSource dateTimeSource;
   private final boolean daylightSavings;
   private final Optional<String> timeZone;
   /**
    * LocalDateTime carries no zone, so the UTC time and the local time are told apart only by the
    * field that holds them.
    */
   private final Optional<LocalDateTime> utcDateTime;
   private final Optional<LocalDateTime> localDateTime;

   public SystemDateTime(DateTimeSource dateTimeSource, boolean daylightSavings, Optional<String> timeZone,
         Optional<LocalDateTime> utcDateTime, Optional<LocalDateTime> localDateTime)
   {
      this.dateTimeSource = dateTimeSource;
      this.daylightSavings = daylightSavings;
      this.timeZone = timeZone;
      this.utcDateTime = utcDateTime;
      this.localDateTime = localDateTime;
   }

   public DateTimeSource getDateTimeSource()
   {
      return dateTimeSource;
   }

   public boolean isDaylightSavings()
   {
      return daylightSavings;
   }

   /**
    * @return the time zone in IANA form (for example "US/Pacific" or "GMT-08"), if the device reports one
    */
   public Optional<String> getTimeZone()
   {
      return timeZone;
   }

   public Optional<LocalDateTime> getUtcDateTime()
   {
      return utcDateTime;
   }

   public Optional<LocalDateTime> getLocalDateTime()
   {
      return localDateTime;
   }

   @Override
   public String toString()
   {
      // Empty Optionals become null and omitNullValues drops them. The boolean is always printed,
      // so a device reporting no zone and no times prints only its source and daylightSavings.
      return MoreObjects.toStringHelper(this)
            .add("dateTimeSource", dateTimeSource)
            .add("daylightSavings", daylightSavings)
            .add("timeZone", timeZone.orElse(null))
            .add("utcDateTime", utcDateTime.orElse(null))
            .add("localDateTime", localDateTime.orElse(null))
            .omitNullValues()
            .toString();
   }
}
