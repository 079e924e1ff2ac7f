/*
 * Gathers a channel's PTZPreset elements into DevicePTZPreset objects; the list starts empty, and
 * getPresets returns that same list, not a copy, so callers share it.
 */
package com.meldavik.camera.driver.hikvision.ptz;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO for the preset list of a PTZ channel (/ISAPI/PTZCtrl/channels/{id}/presets).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PTZPresets {

    @JacksonXmlProperty(localName = "PTZPreset")
    private List<DevicePTZPreset> presets = new ArrayList<>();

    public List<DevicePTZPreset> getPresets() {
        return presets;
    }
}
