/*
 * Gathers the VideoInputChannel elements into a list that starts empty; getChannels returns that
 * same list rather than a copy, so callers share it with this object.
 */
package com.meldavik.camera.driver.hikvision.streaming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO for the video input channel list (/ISAPI/System/Video/inputs/channels).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoInputChannels {

    @JacksonXmlProperty(localName = "VideoInputChannel")
    private List<VideoInputChannel> channels = new ArrayList<>();

    public List<VideoInputChannel> getChannels() {
        return channels;
    }
}
