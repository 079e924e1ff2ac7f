/*
 * Holds one streaming channel of the list: its resource id and, when the device sends a Video
 * element, its video settings, exposed as an Optional because that element may be absent.
 */
package com.meldavik.camera.driver.hikvision.streaming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.Optional;

/**
 * POJO for one streaming channel.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StreamingChannel {

    /**
     * The resource id: input number times 100 plus the stream number, e.g. 102 for the second
     * stream of input 1.
     */
    @JacksonXmlProperty(localName = "id")
    private int id;

    @JacksonXmlProperty(localName = "Video")
    private Video video;

    public int getId() {
        return id;
    }

    public Optional<Video> getVideo() {
        return Optional.ofNullable(video);
    }
}
