/*
 * Checks PosixTimeZone both ways. IANA region IDs become POSIX TZ strings. POSIX strings name a
 * region with the same offsets and DST rules, and toPosix writes them back in their shortest form.
 */
package com.meldavik.camera.onvif.soap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PosixTimeZoneTest {

    @Test
    void regionsBecomePosixStrings() {
        assertEquals("EST5EDT,M3.2.0,M11.1.0", new PosixTimeZone("America/New_York").toPosix());
        assertEquals("AEST-10AEDT,M10.1.0,M4.1.0/3", new PosixTimeZone("Australia/Sydney").toPosix());
        assertEquals("GMT0BST,M3.5.0/1,M10.5.0", new PosixTimeZone("Europe/London").toPosix());
        // Kolkata has no DST, so only the standard part appears, with the half-hour offset written
        // as h:mm.
        assertEquals("IST-5:30", new PosixTimeZone("Asia/Kolkata").toPosix());
        // POSIX offsets count hours west of UTC, so GMT-08 becomes 8, and a numeric abbreviation
        // such as -08 is quoted in angle brackets.
        assertEquals("<-08>8", new PosixTimeZone("GMT-08").toPosix());
        // The leading colon, POSIX's implementation-defined form, is dropped from the region that
        // comes back.
        assertEquals("America/New_York", new PosixTimeZone(":America/New_York").toRegion());
    }

    @Test
    void posixStringsNameTheRegionOfTheSameRules() {
        // Defaults written out (DST one hour ahead, changes at 02:00) still match.
        PosixTimeZone eastern = new PosixTimeZone("EST5EDT4,M3.2.0/2,M11.1.0/2");
        assertEquals("America/New_York", eastern.toRegion());
        assertEquals("EST5EDT,M3.2.0,M11.1.0", eastern.toPosix());
        assertEquals("Europe/Paris", new PosixTimeZone("CET-1CEST,M3.5.0,M10.5.0/3").toRegion());
        // For XYZ-2 the test expects the name Greenwich/Custom rather than an exception.
        assertEquals("Greenwich/Custom", new PosixTimeZone("XYZ-2").toRegion());
        assertEquals("<+0530>-5:30", new PosixTimeZone("<+0530>-5:30").toPosix());
        // A string with no offset is rejected, and so is a month rule outside 1 to 12 (M13).
        assertThrows(IllegalArgumentException.class, () -> new PosixTimeZone("EST"));
        assertThrows(IllegalArgumentException.class, () -> new PosixTimeZone("EST5EDT,M13.1.0,M11.1.0"));
    }
}
