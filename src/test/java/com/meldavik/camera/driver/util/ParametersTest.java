/*
 * Checks Parameters, which splits text into items with a CharMatcher and turns the items into a
 * key/value map. By default each item is split at its first '='; a custom element parser can
 * replace that step. Values are read as strings, as typed values, or as separator-split lists, and
 * a value that cannot be converted counts as absent.
 */
package com.meldavik.camera.driver.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.common.base.CharMatcher;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.Resolution;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class ParametersTest {

    @Test
    void readsKeyValueLines() {
        // Splitting on CR or LF characters handles both CRLF and bare LF lines. The "# Error" line
        // has no '=', so it gives no entry.
        Parameters params = Parameters.parse("root.Brand.Brand=AXIS\r\nVideo 2 = video\r\n"
                + "# Error: no such group\r\nroot.Url=rtsp://host/media?a=1\nroot.Brand.Brand=Axis\n",
                CharMatcher.anyOf("\r\n"));

        assertEquals("Axis", params.get("root.Brand.Brand").get()); // the last of a repeated key
        assertEquals("Axis", params.get("Brand.Brand").get()); // without the root. prefix
        // Spaces around the key and the value are trimmed, so "Video 2 = video" gives key "Video
        // 2".
        assertEquals("video", params.get("Video 2").get());
        assertEquals("rtsp://host/media?a=1", params.get("root.Url").get()); // split at the first '='
        assertFalse(params.get("# Error: no such group").isPresent());
        assertEquals("none", params.getOrDefault("missing", "none"));
    }

    @Test
    void convertsTypedValuesAndTreatsUnconvertibleAsAbsent() {
        // Breaking whitespace separates the items, so every key=value pair here must be free of
        // spaces.
        Parameters params = Parameters.parse("pan=12.5 nbr=3 ptz=yes absolute=false bad=x "
                + "res=1920x1080,640x480,,bogus codecs=h264,jpeg", CharMatcher.breakingWhitespace());

        assertEquals(Optional.of(12.5f), params.get("pan", Float.class));
        assertEquals(3, params.getOrDefault("nbr", Integer.class, 0));
        assertEquals(true, params.getOrDefault("ptz", Boolean.class, false));
        assertEquals(false, params.getOrDefault("absolute", Boolean.class, true));
        // "x" is not an integer, and 12.5 is not an Integer either, so both fall back to the
        // default 7 instead of throwing.
        assertEquals(7, params.getOrDefault("bad", Integer.class, 7));
        assertEquals(7, params.getOrDefault("pan", Integer.class, 7));
        assertFalse(params.get("bad", Boolean.class).isPresent());
        // The empty item and "bogus" are dropped, leaving only the two well-formed WxH values.
        assertEquals(ImmutableList.of(new Resolution(1920, 1080), new Resolution(640, 480)),
                params.getValues("res", ',', Resolution.class));
        // The function form maps each split item, here by upper-casing it.
        assertEquals(ImmutableList.of("H264", "JPEG"), params.getValues("codecs", ',', String::toUpperCase));
        // A missing key gives an empty list, not an error.
        assertEquals(ImmutableList.of(), params.getValues("missing", ','));
    }

    @Test
    void takesItsOwnElementParser() {
        // The custom parser receives the split items and builds the map itself, here splitting
        // each at its first ':' and trimming the value.
        Parameters params = Parameters.parse("terminal 1: alarm\r\nterminal 2: none\r\n",
                items -> {
                    ImmutableMap.Builder<String, String> map = ImmutableMap.builder();
                    items.forEach(item -> map.put(item.substring(0, item.indexOf(':')), item.substring(item.indexOf(':') + 1).trim()));
                    return map.build();
                }, CharMatcher.anyOf("\r\n"));

        assertEquals("alarm", params.get("terminal 1").get());
        assertEquals("none", params.get("terminal 2").get());
    }
}
