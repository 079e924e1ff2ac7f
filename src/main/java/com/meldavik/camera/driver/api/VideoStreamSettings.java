/*
 * Describes one video stream: an id, its current format, the formats it may use, and a set of
 * named device settings. Instances come only from the Builder, which collects settings keyed by
 * name and checks the required attributes in build(). A lookup by an unknown name returns an empty
 * Optional.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class VideoStreamSettings
{
    private final String id;
    private final VideoFormat format;
    private final List<VideoFormat> validFormats;
    private final Map<String, DeviceSetting<?>> settings;

    private VideoStreamSettings(String id, VideoFormat format, List<VideoFormat> validFormats, Map<String, DeviceSetting<?>> settings)
    {
        this.id = id;
        this.format = format;
        this.validFormats = validFormats;
        this.settings = settings;
    }

    public String getId()
    {
        return this.id;
    }

    public VideoFormat getFormat()
    {
        return this.format;
    }

    public List<VideoFormat> getValidFormats()
    {
        return this.validFormats;
    }

    /**
     * The cast is unchecked. The caller's T is not verified against the stored setting, so a wrong
     * T fails only later, where a value is used as T.
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<DeviceSetting<T>> getSetting(String name)
    {
        return Optional.ofNullable((DeviceSetting<T>) settings.get(name));
    }

    public static Builder builder(String id, VideoFormat format, List<VideoFormat> validFormats)
    {
        return new Builder(id, format, validFormats);
    }

    public static class Builder
    {
        private final String id;
        private final VideoFormat format;
        private final List<VideoFormat> validFormats;
        private final Map<String, DeviceSetting<?>> settings;

        private Builder(String id, VideoFormat format, List<VideoFormat> validFormats)
        {
            this.id = id;
            this.format = format;
            this.validFormats = validFormats;
            this.settings = new HashMap<>();
        }

        public <T> Builder withSetting(DeviceSetting<T> setting)
        {
            Preconditions.checkNotNull(setting);
            // Setting names must be unique. Adding a second setting with the same name throws
            // IllegalArgumentException instead of replacing the first.
            Preconditions.checkArgument(!settings.containsKey(setting.getName()));

            this.settings.put(setting.getName(), setting);
            return this;
        }

        public VideoStreamSettings build()
        {
            // id and validFormats must be non-null and non-empty, and format must be non-null. A
            // null value throws NullPointerException, while an empty id or list throws
            // IllegalStateException.
            Preconditions.checkNotNull(id, "Missing required attribute: id");
            Preconditions.checkState(!id.isEmpty(), "Missing required attribute: id");
            Preconditions.checkNotNull(format, "Missing required attribute: format");
            Preconditions.checkNotNull(validFormats, "Missing required attribute: validFormats");
            Preconditions.checkState(!validFormats.isEmpty(), "Missing required attribute: validFormats");

            return new VideoStreamSettings(id, format, validFormats, settings);
        }
    }
}
