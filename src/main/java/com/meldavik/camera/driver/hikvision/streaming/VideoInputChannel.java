/*
 * Holds the id of one video input from the VideoInputChannel list; every other element of the
 * entry is ignored.
 */
package com.meldavik.camera.driver.hikvision.streaming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * POJO for one video input of the device.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoInputChannel {

    /**
     * 1 based.
     */
    @JacksonXmlProperty(localName = "id")
    private int id;

    public int getId() {
        return id;
    }
}
