/*
 * Device kinds as the XML spells them; Jackson reads them through fromString, which maps anything
 * unlisted to OTHER.
 */
package com.meldavik.camera.driver.hikvision;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * The kinds of device the deviceType element names, spelt as the device spells them. Any kind not
 * listed reads as OTHER.
 */
public enum DeviceType {
    IPCamera,
    IPDome,
    IPZoom,
    OTHER;

    @JsonCreator
    public static DeviceType fromString(String text) {
        for (DeviceType type : values()) {
            // The match is exact and case-sensitive, so "ipcamera" or null gives OTHER.
            if (type.name().equals(text)) {
                return type;
            }
        }
        return OTHER;
    }
}
