/*
 * Holds one PTZ channel entry as Jackson reads it from device XML, ignoring unknown elements;
 * values go straight into the private fields, and the getters only read them.
 */
package com.meldavik.camera.driver.hikvision.ptz;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.Optional;

/**
 * POJO for one PTZ channel and the video input it moves.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PTZChannel {

    @JacksonXmlProperty(localName = "id")
    private int id;

    @JacksonXmlProperty(localName = "enabled")
    private boolean enabled;

    @JacksonXmlProperty(localName = "videoInputID")
    private int videoInputId;

    /**
     * The support flags are boxed so a missing element stays null, which the getters turn into an
     * empty Optional rather than a false the device never sent; id, enabled and videoInputId read
     * 0 or false when absent.
     */
    @JacksonXmlProperty(localName = "panSupport")
    private Boolean isPanSupported;

    @JacksonXmlProperty(localName = "tiltSupport")
    private Boolean isTiltSupported;

    @JacksonXmlProperty(localName = "zoomSupport")
    private Boolean isZoomSupported;

    public int getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getVideoInputId() {
        return videoInputId;
    }

    public Optional<Boolean> getIsPanSupported() {
        return Optional.ofNullable(isPanSupported);
    }

    public Optional<Boolean> getIsTiltSupported() {
        return Optional.ofNullable(isTiltSupported);
    }

    public Optional<Boolean> getIsZoomSupported() {
        return Optional.ofNullable(isZoomSupported);
    }
}
