/*
 * Pairs the pan (X) and tilt (Y) ranges of a PTZ space; Jackson fills it from XML, and the Builder
 * lets code make one by hand.
 */
package com.meldavik.camera.driver.hikvision.ptz;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * POJO for a pan (X) and tilt (Y) space.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PanTiltSpace {

    @JacksonXmlProperty(localName = "XRange")
    private Range xRange;

    @JacksonXmlProperty(localName = "YRange")
    private Range yRange;

    public Range getXRange() {
        return xRange;
    }

    public Range getYRange() {
        return yRange;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Each build call makes a new PanTiltSpace from the ranges set so far, so one builder can make
     * several; a range never set stays null in the result.
     */
    public static class Builder {
        private Range xRange;
        private Range yRange;

        public Builder withXRange(Range xRange) {
            this.xRange = xRange;
            return this;
        }

        public Builder withYRange(Range yRange) {
            this.yRange = yRange;
            return this;
        }

        public PanTiltSpace build() {
            PanTiltSpace space = new PanTiltSpace();
            space.xRange = xRange;
            space.yRange = yRange;
            return space;
        }
    }
}
