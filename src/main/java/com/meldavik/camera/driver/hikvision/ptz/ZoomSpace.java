/*
 * Holds the zoom (Z) range of a PTZ space, read from XML by Jackson or made with the Builder.
 */
package com.meldavik.camera.driver.hikvision.ptz;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * POJO for a zoom (Z) space.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZoomSpace {

    @JacksonXmlProperty(localName = "ZRange")
    private Range zRange;

    public Range getZRange() {
        return zRange;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Range zRange;

        /**
         * Wraps the two bounds in a new Range; without this call build leaves zRange null, and
         * each build makes a new ZoomSpace.
         */
        public Builder withRange(int min, int max) {
            this.zRange = new Range(min, max);
            return this;
        }

        public ZoomSpace build() {
            ZoomSpace space = new ZoomSpace();
            space.zRange = zRange;
            return space;
        }
    }
}
