/*
 * Holds the number of PTZ channels the device reports; the count is boxed so a missing channelNum
 * element yields an empty Optional rather than 0.
 */
package com.meldavik.camera.driver.hikvision.ptz;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.Optional;

/**
 * POJO for the PTZ control capabilities of the device (/ISAPI/PTZCtrl/capabilities).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PTZControlCapabilities {

    @JacksonXmlProperty(localName = "channelNum")
    private Integer numberOfChannels;

    public Optional<Integer> getNumberOfChannels() {
        return Optional.ofNullable(numberOfChannels);
    }
}
