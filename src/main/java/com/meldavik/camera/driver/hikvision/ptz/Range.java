/*
 * Holds the bounds of one PTZ axis, filled from the Min and Max elements or given to the
 * constructor.
 */
package com.meldavik.camera.driver.hikvision.ptz;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * POJO for the bounds of one axis.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Range {

    @JacksonXmlProperty(localName = "Min")
    private int min;

    @JacksonXmlProperty(localName = "Max")
    private int max;

    /**
     * Jackson needs this no-argument constructor; bounds absent from the XML stay 0.
     */
    public Range() {
    }

    /**
     * Stores the bounds as given, without checking their order.
     */
    public Range(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }
}
