/*
 * Carries the limits of one PTZ channel as read from device XML: preset and pattern counts, home
 * position support, and the pan, tilt and zoom ranges for continuous and absolute moves, each
 * nested as a PanTiltSpace or ZoomSpace.
 */
package com.meldavik.camera.driver.hikvision.ptz;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.Optional;

/**
 * POJO for the capabilities of one PTZ channel (/ISAPI/PTZCtrl/channels/{id}/capabilities).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PTZChannelCapability {

    /**
     * Primitive fields read 0 or false when their element is missing, so a 0 here cannot be told
     * apart from an absent count.
     */
    @JacksonXmlProperty(localName = "maxPresetNum")
    private int maxPresets;

    @JacksonXmlProperty(localName = "maxPatternNum")
    private int maxPatterns;

    @JacksonXmlProperty(localName = "isSupportHomePosition")
    private boolean supportsHomePosition;

    /**
     * The four spaces are objects, so an absent element leaves them null and their getters return
     * an empty Optional; a space that is present may still hold null ranges.
     */
    @JacksonXmlProperty(localName = "ContinuousPanTiltSpace")
    private PanTiltSpace continuousPanTiltLimits;

    @JacksonXmlProperty(localName = "ContinuousZoomSpace")
    private ZoomSpace continuousZoomLimits;

    @JacksonXmlProperty(localName = "AbsolutePanTiltPositionSpace")
    private PanTiltSpace absolutePanTiltLimits;

    @JacksonXmlProperty(localName = "AbsoluteZoomPositionSpace")
    private ZoomSpace absoluteZoomLimits;

    public int getMaxPresets() {
        return maxPresets;
    }

    public int getMaxPatterns() {
        return maxPatterns;
    }

    public boolean isSupportsHomePosition() {
        return supportsHomePosition;
    }

    public Optional<PanTiltSpace> getContinuousPanTiltLimits() {
        return Optional.ofNullable(continuousPanTiltLimits);
    }

    public Optional<ZoomSpace> getContinuousZoomLimits() {
        return Optional.ofNullable(continuousZoomLimits);
    }

    public Optional<PanTiltSpace> getAbsolutePanTiltLimits() {
        return Optional.ofNullable(absolutePanTiltLimits);
    }

    public Optional<ZoomSpace> getAbsoluteZoomLimits() {
        return Optional.ofNullable(absoluteZoomLimits);
    }
}
