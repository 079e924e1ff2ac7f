/*
 * Gathers a channel's PTZPattern elements into DevicePTZPattern objects; the list starts empty,
 * and getPatterns returns that same list, not a copy, so callers share it.
 */
package com.meldavik.camera.driver.hikvision.ptz;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO for the pattern list of a PTZ channel (/ISAPI/PTZCtrl/channels/{id}/patterns).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PTZPatterns {

    @JacksonXmlProperty(localName = "PTZPattern")
    private List<DevicePTZPattern> patterns = new ArrayList<>();

    public List<DevicePTZPattern> getPatterns() {
        return patterns;
    }
}
