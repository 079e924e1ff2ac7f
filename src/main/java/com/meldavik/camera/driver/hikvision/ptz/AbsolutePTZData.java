/*
 * Builds the XML body of an absolute move. The Builder collects optional pan, tilt and zoom
 * values, and build() puts them in one AbsoluteHigh under the PTZData root.
 */
package com.meldavik.camera.driver.hikvision.ptz;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.Optional;

/**
 * Request body of an absolute move (/ISAPI/PTZCtrl/channels/{id}/absolute).
 */
@JacksonXmlRootElement(localName = "PTZData")
public class AbsolutePTZData {

    @JacksonXmlProperty(localName = "AbsoluteHigh")
    private AbsoluteHigh position;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Every axis starts empty, so an axis never set ends up as null in AbsoluteHigh.
         */
        private Optional<Integer> pan = Optional.empty();
        private Optional<Integer> tilt = Optional.empty();
        private Optional<Integer> zoom = Optional.empty();

        /**
         * Takes an Optional, not null; a null here makes build() throw NullPointerException when
         * AbsoluteHigh calls orElse.
         */
        public Builder withPan(Optional<Integer> pan) {
            this.pan = pan;
            return this;
        }

        public Builder withTilt(Optional<Integer> tilt) {
            this.tilt = tilt;
            return this;
        }

        public Builder withZoom(Optional<Integer> zoom) {
            this.zoom = zoom;
            return this;
        }

        public AbsolutePTZData build() {
            AbsolutePTZData data = new AbsolutePTZData();
            // pan, tilt and zoom become x, y and z, that is azimuth, elevation and absoluteZoom.
            data.position = new AbsoluteHigh(pan, tilt, zoom);
            return data;
        }
    }
}
