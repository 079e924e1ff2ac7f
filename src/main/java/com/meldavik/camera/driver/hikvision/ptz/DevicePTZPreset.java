/*
 * Holds one PTZ preset as read from the camera's XML, with the XML elements id, enabled and
 * presetName mapped onto name, enabled and description, and unknown elements ignored. The nested
 * builder makes presets in code instead, such as the home preset the controller adds itself.
 * Presets from the builder are always enabled.
 */
package com.meldavik.camera.driver.hikvision.ptz;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.Objects;

/**
 * POJO for Hikvision PTZ Presets
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DevicePTZPreset {

    @JacksonXmlProperty(localName = "id")
    private String name;

    @JacksonXmlProperty(localName = "enabled")
    private boolean enabled;

    @JacksonXmlProperty(localName = "presetName")
    private String description;

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Only the name is compared with "Home", so a preset the device reports with the id "Home"
     * also counts as the home preset.
     */
    public boolean isHomePreset() {
        return name.equals(Builder.HOME_PRESET_NAME);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private static final String HOME_PRESET_NAME = "Home";

        private String name;
        private String desciption;

        public Builder() {
            // Start with a clean slate
            clear();
        }

        public Builder clear() {
            name = null;
            desciption = null;
            return this;
        }

        /**
         * Both values pass through the non-null setters, so this cannot fail.
         */
        public Builder asHomePreset() {
            return withName(HOME_PRESET_NAME)
                    .withDescription("Home Position");
        }

        public Builder withName(String name) {
            // A null name throws NullPointerException here rather than at build time.
            this.name = Objects.requireNonNull(name);
            return this;
        }

        public Builder withDescription(String description) {
            this.desciption = Objects.requireNonNull(description);
            return this;
        }

        /**
         * Copies whatever the builder holds, so the name and description stay null if their
         * setters were never called after construction or clear().
         */
        public DevicePTZPreset build() {
            DevicePTZPreset preset = new DevicePTZPreset();
            preset.name = this.name;
            preset.description = this.desciption;
            preset.enabled = true;
            return preset;
        }
    }
}
