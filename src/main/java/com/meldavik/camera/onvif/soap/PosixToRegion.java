/*
 * Builds, once and lazily, a reverse table from canonical POSIX TZ strings to JDK region names.
 * Each available zone id is converted with RegionToPosix.toPosix, and the first id to claim a
 * string keeps it. The ids are sorted before this so that, among regions sharing one string, the
 * claimant is the preferred one and the answer is stable from run to run.
 */
package com.meldavik.camera.onvif.soap;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Gives a region (an IANA time zone name) whose rules a canonical POSIX TZ string describes, from
 * the JDK's time zones. Where several regions share one string, a zone the JDK prefers for its
 * abbreviation wins (America/New_York for EST, ZoneId.SHORT_IDS), then the first name in
 * alphabetical order.
 */
public enum PosixToRegion {
    INSTANCE;

    /**
     * Suppliers.memoize builds the table on the first getTimeZone call and hands out the same map
     * afterwards, so the scan over every zone runs only once.
     */
    private final Supplier<Map<String, String>> regions = Suppliers.memoize(PosixToRegion::buildRegions);

    /**
     * @return the region, or null if none has these rules
     */
    public String getTimeZone(String posix) {
        return regions.get().get(posix);
    }

    private static Map<String, String> buildRegions() {
        Set<String> preferred = ImmutableSet.copyOf(ZoneId.SHORT_IDS.values());
        DateTimeFormatter abbreviations = DateTimeFormatter.ofPattern("z", Locale.US);
        Map<String, String> regions = new HashMap<>();
        // Ids whose own abbreviation parses back to them rank 0, targets of SHORT_IDS rank 1 and
        // the rest rank 2, then ties go by name. Because putIfAbsent keeps the first id stored for
        // a string, the lowest-ranked id wins.
        ZoneId.getAvailableZoneIds().stream()
                .sorted(Comparator.comparing((String id) -> isAbbreviationZone(abbreviations, id) ? 0 : preferred.contains(id) ? 1 : 2)
                        .thenComparing(Comparator.naturalOrder()))
                .forEach(id -> regions.putIfAbsent(RegionToPosix.toPosix(ZoneId.of(id)), id));
        return ImmutableMap.copyOf(regions);
    }

    /**
     * Whether the zone is the one the JDK reads its standard abbreviation as.
     */
    private static boolean isAbbreviationZone(DateTimeFormatter abbreviations, String id) {
        String abbreviation = TimeZone.getTimeZone(id).getDisplayName(false, TimeZone.SHORT, Locale.US);
        try {
            // The "z" formatter resolves an abbreviation to a single zone, so only that zone
            // counts. A name it cannot parse throws, and its zone falls to the lower ranks.
            return id.equals(ZoneId.from(abbreviations.parse(abbreviation)).getId());
        } catch (DateTimeException e) {
            return false;
        }
    }
}
