/*
 * Reads the PTZChannel elements of the channel list into PTZChannel objects; the list starts
 * empty, and the getter hands out that same list rather than a copy, so a caller's changes stick.
 */
package com.meldavik.camera.driver.hikvision.ptz;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO for the PTZ channel list (/ISAPI/PTZCtrl/channels). A new one has no channels.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PTZChannels {

    @JacksonXmlProperty(localName = "PTZChannel")
    private List<PTZChannel> channels = new ArrayList<>();

    public List<PTZChannel> getChannels() {
        return channels;
    }
}
