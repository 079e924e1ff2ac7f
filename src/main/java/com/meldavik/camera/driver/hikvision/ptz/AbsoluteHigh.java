/*
 * Absolute pan, tilt and zoom, mapped to the azimuth, elevation and absoluteZoom elements. Each
 * axis may be absent; it is held as a null Integer and exposed as an Optional.
 */
package com.meldavik.camera.driver.hikvision.ptz;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.Optional;

/**
 * POJO for an absolute position: azimuth (pan, x), elevation (tilt, y) and zoom (z).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AbsoluteHigh {

    @JacksonXmlProperty(localName = "elevation")
    private Integer y;

    @JacksonXmlProperty(localName = "azimuth")
    private Integer x;

    @JacksonXmlProperty(localName = "absoluteZoom")
    private Integer z;

    /**
     * No-argument constructor for Jackson to fill the fields when reading a position.
     */
    public AbsoluteHigh() {
    }

    /**
     * Package-private, so callers outside this package build one through AbsolutePTZData. The
     * order is x, y, z, meaning pan, tilt, zoom, and an empty Optional is stored as null.
     */
    AbsoluteHigh(Optional<Integer> x, Optional<Integer> y, Optional<Integer> z) {
        this.x = x.orElse(null);
        this.y = y.orElse(null);
        this.z = z.orElse(null);
    }

    public Optional<Integer> getX() {
        return Optional.ofNullable(x);
    }

    public Optional<Integer> getY() {
        return Optional.ofNullable(y);
    }

    public Optional<Integer> getZ() {
        return Optional.ofNullable(z);
    }
}
