/*
 * Turns a JDK zone into a POSIX TZ string. A zone with exactly two yearly transition rules gets
 * standard and daylight names, offsets and the two change rules; any other zone gets only its name
 * and the offset in force now. Offsets flip sign for POSIX, so UTC-05:00 is written "5". The POSIX
 * defaults, a one-hour daylight shift and a 02:00 change time, are left out. getPosix wraps
 * toPosix for region names and gives null where ZoneId.of rejects the name.
 */
package com.meldavik.camera.onvif.soap;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.time.zone.ZoneOffsetTransitionRule;
import java.time.zone.ZoneRules;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Gives the POSIX TZ string of a region: an IANA time zone name such as "America/New_York", or a
 * fixed offset such as "GMT-08". The string is worked out from the JDK's time zone rules in the
 * canonical form PosixTimeZone writes, e.g. "EST5EDT,M3.2.0,M11.1.0".
 */
public enum RegionToPosix {
    INSTANCE;

    /**
     * A fixed day in a non-leap year, used to turn a rule's local time into seconds and a fixed
     * date into a Julian day.
     */
    private static final LocalDate BASE_DAY = LocalDate.of(2001, 1, 1);

    /**
     * @return the POSIX string, or null if the region is unknown
     */
    public String getPosix(String region) {
        try {
            return toPosix(ZoneId.of(region));
        } catch (DateTimeException e) {
            return null;
        }
    }

    static String toPosix(ZoneId zone) {
        ZoneRules rules = zone.getRules();
        TimeZone names = TimeZone.getTimeZone(zone);
        List<ZoneOffsetTransitionRule> changes = rules.getTransitionRules();
        if (changes.size() != 2) {
            ZoneOffset offset = rules.getOffset(Instant.now());
            return abbrev(names, false, offset) + offset(-offset.getTotalSeconds());
        }
        // The rule into daylight saving time moves the clock forward.
        ZoneOffsetTransitionRule start = changes.get(0).getOffsetAfter().compareTo(changes.get(0).getOffsetBefore()) < 0
                ? changes.get(0) : changes.get(1);
        // ZoneOffset.compareTo orders larger offsets first, so the negative result above picks the
        // rule whose offset after is larger, e.g. -05:00 to -04:00. end is whichever rule start is
        // not.
        ZoneOffsetTransitionRule end = start == changes.get(0) ? changes.get(1) : changes.get(0);
        // Standard is the offset before the forward change and daylight the offset after it. For
        // example, -18000 and -14400 seconds give "EST5EDT".
        ZoneOffset std = start.getOffsetBefore();
        ZoneOffset dst = start.getOffsetAfter();

        StringBuilder posix = new StringBuilder();
        posix.append(abbrev(names, false, std)).append(offset(-std.getTotalSeconds()));
        posix.append(abbrev(names, true, dst));
        // POSIX takes daylight as one hour ahead of standard, so the daylight offset is written
        // only for other shifts, such as 30 minutes.
        if (dst.getTotalSeconds() - std.getTotalSeconds() != 3600) {
            posix.append(offset(-dst.getTotalSeconds()));
        }
        return posix.append(change(start)).append(change(end)).toString();
    }

    /**
     * The zone's short name where it is 3 to 6 letters, else the offset as "<+0530>".
     */
    private static String abbrev(TimeZone names, boolean daylight, ZoneOffset offset) {
        String name = names.getDisplayName(daylight, TimeZone.SHORT, Locale.US);
        if (name.matches("[A-Za-z]{3,6}")) {
            return name;
        }
        int seconds = Math.abs(offset.getTotalSeconds());
        // For +05:30 the 19800 seconds give "+05", and since 1800 seconds remain, "30" is added,
        // giving "<+0530>"; -03:00 gives "<-03>".
        String numeric = String.format("%s%02d", offset.getTotalSeconds() < 0 ? "-" : "+", seconds / 3600);
        if (seconds % 3600 != 0) {
            numeric += String.format("%02d", seconds / 60 % 60);
        }
        return "<" + numeric + ">";
    }

    /**
     * ",Mm.w.d[/time]" or ",Jn[/time]", the time being the wall clock time before the change.
     */
    private static String change(ZoneOffsetTransitionRule rule) {
        StringBuilder change = new StringBuilder(",");
        int day = rule.getDayOfMonthIndicator();
        // A rule with no weekday falls on a fixed date, written as its day number in the non-leap
        // base year. A negative indicator falls back to the 1st.
        if (rule.getDayOfWeek() == null) {
            change.append("J").append(LocalDate.of(2001, rule.getMonth(), day > 0 ? day : 1).getDayOfYear());
        } else {
            // "On or after day d" is week (d + 6) / 7; the last 7 days of the month are week 5.
            int week = day < 0 || day + 6 >= rule.getMonth().maxLength() ? 5 : (day + 6) / 7;
            change.append("M").append(rule.getMonth().getValue()).append(".").append(week).append(".")
                    .append(rule.getDayOfWeek().getValue() % 7);
        }
        // A 24:00 change becomes the next day's midnight. createDateTime moves UTC or
        // standard-time rules onto the wall clock under the offset before the change, so a 01:00
        // UTC rule with +01:00 before becomes 02:00.
        LocalDateTime at = BASE_DAY.atTime(rule.getLocalTime()).plusDays(rule.isMidnightEndOfDay() ? 1 : 0);
        LocalDateTime wall = rule.getTimeDefinition().createDateTime(at, rule.getStandardOffset(), rule.getOffsetBefore());
        long seconds = ChronoUnit.SECONDS.between(BASE_DAY.atStartOfDay(), wall);
        // The two-hour default is left out. Other times keep their sign and full hour count, e.g.
        // "25" or "-1".
        if (seconds != 2 * 3600) {
            change.append("/").append(offset(seconds));
        }
        return change.toString();
    }

    /**
     * "h[:mm[:ss]]", the sign on the hour, as PosixTimeZone writes it.
     */
    private static String offset(long seconds) {
        // The sign sits on the hour and the parts are magnitudes: -19800 gives "-5:30", 3600 gives
        // "1" and 3661 gives "1:01:01".
        String text = (seconds < 0 ? "-" : "") + Math.abs(seconds) / 3600;
        long minutes = Math.abs(seconds) / 60 % 60;
        long rest = Math.abs(seconds) % 60;
        if (minutes > 0 || rest > 0) {
            text += String.format(":%02d", minutes);
            if (rest > 0) {
                text += String.format(":%02d", rest);
            }
        }
        return text;
    }
}
