/*
 * Body of a continuous move, with one setter per axis that turns an empty Optional into a null
 * field; there are no getters.
 */
package com.meldavik.camera.driver.hikvision.ptz;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import java.util.Optional;

/**
 * Request body of a continuous move (/ISAPI/PTZCtrl/channels/{id}/continuous). An empty axis is
 * left out.
 */
@JacksonXmlRootElement(localName = "PTZData")
public class ContinuousPTZData {

    @JacksonXmlProperty(localName = "pan")
    private Integer pan;

    @JacksonXmlProperty(localName = "tilt")
    private Integer tilt;

    @JacksonXmlProperty(localName = "zoom")
    private Integer zoom;

    /**
     * setPan(null) throws NullPointerException, so pass Optional.empty() to leave the axis out.
     * Values pass through with no range check.
     */
    public void setPan(Optional<Integer> pan) {
        this.pan = pan.orElse(null);
    }

    public void setTilt(Optional<Integer> tilt) {
        this.tilt = tilt.orElse(null);
    }

    public void setZoom(Optional<Integer> zoom) {
        this.zoom = zoom.orElse(null);
    }
}
