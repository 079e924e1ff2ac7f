/*
 * Unchecked driver exception whose message names the vendor that has no eventing strategy.
 */
package com.meldavik.camera.driver.onvif.eventing;

import com.meldavik.camera.driver.api.exception.DriverException;

/**
 * Thrown by {@link EventingStrategyFactory} for a manufacturer that has no eventing strategy.
 */
public class VendorNotSupportedException extends DriverException {

    private static final long serialVersionUID = 1L;

    /**
     * The superclass fills the vendor into the format pattern.
     */
    public VendorNotSupportedException(String vendor) {
        super("No eventing strategy for vendor '%s'", vendor);
    }
}
