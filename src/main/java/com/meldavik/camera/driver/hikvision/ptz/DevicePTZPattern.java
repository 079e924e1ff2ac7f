/*
 * Read-only view of one pattern element as Jackson reads it from the device XML; unknown elements
 * are ignored.
 */
package com.meldavik.camera.driver.hikvision.ptz;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * POJO for Hikvision PTZ Patterns
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DevicePTZPattern {

    /**
     * As for presets, the device's "id" element becomes the name and "patternName" the
     * description.
     */
    @JacksonXmlProperty(localName = "id")
    private String name;

    /**
     * A primitive, so a missing enabled element reads as false.
     */
    @JacksonXmlProperty(localName = "enabled")
    private boolean enabled;

    /**
     * May be null when patternName is missing; HikvisionPTZPattern turns that into an empty
     * string.
     */
    @JacksonXmlProperty(localName = "patternName")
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
}
