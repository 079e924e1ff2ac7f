/*
 * Builds an immutable map from key to text out of a device reply, then answers lookups with typed
 * reads that fail softly. Parsing sends the Splitter output to an element parser, by default
 * parseKeyValues. Every typed getter goes through get(key) for the lookup that ignores the root.
 * prefix, and then through tryConvert, which turns a RuntimeException or a null from a converter
 * into an empty Optional. Reads by Class use convert: it handles String and Boolean directly and
 * otherwise calls a static valueOf(String) by reflection. Instances hold no mutable state after
 * construction.
 */
package com.meldavik.camera.driver.util;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Named values read from a device's plain-text reply, such as {@code root.Brand.Brand=AXIS} lines.
 * Typed reads convert the text: numbers, booleans ("true"/"yes"/"on"/"1" and
 * "false"/"no"/"off"/"0") and any type with a static {@code valueOf(String)}; a value that does not
 * convert reads as absent. A key's leading {@code root.} is optional: {@code Brand.Brand} and
 * {@code root.Brand.Brand} name the same value.
 */
public final class Parameters {

    private static final Logger LOG = LoggerFactory.getLogger(Parameters.class);
    private static final String ROOT = "root.";

    private final ImmutableMap<String, String> values;

    private Parameters(ImmutableMap<String, String> values) {
        this.values = values;
    }

    /**
     * Splits the text into items where splitOn matches, and reads each item as key=value, split at
     * the first '=' and trimmed. Items without '=' are skipped; a repeated key keeps its last value.
     */
    public static Parameters parse(String text, CharMatcher splitOn) {
        return parse(text, Parameters::parseKeyValues, splitOn);
    }

    /**
     * Splits the text into trimmed, non-empty items where splitOn matches, and hands them to the
     * element parser.
     */
    public static Parameters parse(String text,
                                   Function<Iterable<String>, ImmutableMap<String, String>> elementParser,
                                   CharMatcher splitOn) {
        return new Parameters(elementParser.apply(Splitter.on(splitOn).trimResults().omitEmptyStrings().split(text)));
    }

    public Optional<String> get(String key) {
        // An exact match wins. Only on a miss is the key tried again with root. added or removed,
        // so get("Brand.Brand") looks up "Brand.Brand" and then "root.Brand.Brand". If both forms
        // are stored, the exact one is returned.
        String value = values.get(key);
        if (value == null) {
            value = values.get(key.startsWith(ROOT) ? key.substring(ROOT.length()) : ROOT + key);
        }
        return Optional.ofNullable(value);
    }

    public <T> Optional<T> get(String key, Class<T> type) {
        return get(key, text -> convert(text, type));
    }

    /**
     * @param converter may throw or return null for text it cannot convert
     */
    public <T> Optional<T> get(String key, Function<String, T> converter) {
        // flatMap turns an absent key and an unconvertible value alike into empty, so callers
        // cannot tell the two apart.
        return get(key).flatMap(text -> tryConvert(key, text, converter));
    }

    public String getOrDefault(String key, String defaultValue) {
        return get(key).orElse(defaultValue);
    }

    public <T> T getOrDefault(String key, Class<T> type, T defaultValue) {
        return get(key, type).orElse(defaultValue);
    }

    public <T> T getOrDefault(String key, Function<String, T> converter, T defaultValue) {
        return get(key, converter).orElse(defaultValue);
    }

    /**
     * @return the value split at the separator into trimmed, non-empty items; empty if absent
     */
    public ImmutableList<String> getValues(String key, char separator) {
        // An absent key and a value holding only separators and blanks both give an empty list.
        // E.g. "a, ,b," split on ',' gives [a, b].
        return get(key).map(text -> ImmutableList.copyOf(Splitter.on(separator).trimResults().omitEmptyStrings().split(text)))
                       .orElse(ImmutableList.of());
    }

    /**
     * Items that do not convert are left out.
     */
    public <T> ImmutableList<T> getValues(String key, char separator, Function<String, T> converter) {
        ImmutableList.Builder<T> items = ImmutableList.builder();
        // Each item is converted on its own, so a bad item drops only itself: "1,x,3" with
        // Integer::valueOf gives [1, 3].
        getValues(key, separator).forEach(item -> tryConvert(key, item, converter).ifPresent(items::add));
        return items.build();
    }

    public <T> ImmutableList<T> getValues(String key, char separator, Class<T> type) {
        return getValues(key, separator, text -> convert(text, type));
    }

    @Override
    public String toString() {
        return values.toString();
    }

    private static ImmutableMap<String, String> parseKeyValues(Iterable<String> items) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String item : items) {
            int equals = item.indexOf('=');
            // equals > 0 skips items with no '=' and items that start with '=', so an empty key
            // never enters the map. Only the first '=' splits, so "a=b=c" maps a to "b=c".
            if (equals > 0) {
                // Going through a LinkedHashMap lets a repeated key overwrite its earlier value
                // while the immutable copy keeps first-seen key order. Keys are trimmed here, so "
                // a =1" is stored under "a".
                map.put(item.substring(0, equals).trim(), item.substring(equals + 1).trim());
            }
        }
        return ImmutableMap.copyOf(map);
    }

    private static <T> Optional<T> tryConvert(String key, String text, Function<String, T> converter) {
        try {
            // ofNullable makes a null result from the converter absent as well.
            return Optional.ofNullable(converter.apply(text));
        } catch (RuntimeException e) {
            LOG.debug("Value '{}' of {} not converted: {}", text, key, e.toString());
            return Optional.empty();
        }
    }

    private static <T> T convert(String text, Class<T> type) {
        // String returns the raw text untrimmed, unlike the valueOf path, which trims.
        if (type == String.class) {
            return type.cast(text);
        }
        if (type == Boolean.class) {
            return type.cast(toBoolean(text));
        }
        try {
            Method valueOf = type.getMethod("valueOf", String.class);
            // Rejects a valueOf that is not static or whose return type is not the requested type,
            // so that invoke(null, ...) and the cast below are valid.
            if (!Modifier.isStatic(valueOf.getModifiers()) || !type.isAssignableFrom(valueOf.getReturnType())) {
                throw new IllegalArgumentException("No valueOf(String) in " + type);
            }
            // E.g. Integer.class with " 42 " calls Integer.valueOf("42"). An exception thrown
            // inside valueOf arrives wrapped as InvocationTargetException, a
            // ReflectiveOperationException, and is rethrown below as IllegalArgumentException so
            // that tryConvert drops it.
            return type.cast(valueOf.invoke(null, text.trim()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot convert to " + type, e);
        }
    }

    private static Boolean toBoolean(String text) {
        // Matching ignores case and surrounding blanks, so " YES " reads as true.
        switch (text.trim().toLowerCase()) {
            case "true":
            case "yes":
            case "on":
            case "1":
                return Boolean.TRUE;
            case "false":
            case "no":
            case "off":
            case "0":
                return Boolean.FALSE;
            default:
                throw new IllegalArgumentException("Not a boolean: " + text);
        }
    }
}
