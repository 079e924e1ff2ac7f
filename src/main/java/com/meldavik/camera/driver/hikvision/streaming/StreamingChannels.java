/*
 * Gathers the StreamingChannel elements into a list that starts empty; the getter returns that
 * same list, so changes made through it change this object.
 */
package com.meldavik.camera.driver.hikvision.streaming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO for the streaming channel list (/ISAPI/Streaming/Channels).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StreamingChannels {

    @JacksonXmlProperty(localName = "StreamingChannel")
    private List<StreamingChannel> channels = new ArrayList<>();

    public List<StreamingChannel> getChannels() {
        return channels;
    }
}
