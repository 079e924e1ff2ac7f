/*
 * Holds a PTZ channel's current position, read from the AbsoluteHigh element; unlike its sibling
 * types, the getter hands back the bare field instead of an Optional.
 */
package com.meldavik.camera.driver.hikvision.ptz;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * POJO for the status of a PTZ channel (/ISAPI/PTZCtrl/channels/{id}/status).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PTZStatus {

    @JacksonXmlProperty(localName = "AbsoluteHigh")
    private AbsoluteHigh currentPosition;

    /**
     * @return the position, or null when the device gave none
     */
    public AbsoluteHigh getCurrentPosition() {
        return currentPosition;
    }
}
