/*
 * Unchecked exception for failures inside the ONVIF driver, with the message given as is or
 * formatted from a pattern by the superclass.
 */
package com.meldavik.camera.driver.onvif;

import com.meldavik.camera.driver.api.exception.DriverException;

/**
 * A failure of the ONVIF driver itself, such as a profile it cannot configure or a value the
 * device offers that it does not handle. Unchecked, like every driver exception.
 */
public class OnvifDriverException extends DriverException {

    /**
     * Fixed serial version for the serializable exception hierarchy.
     */
    private static final long serialVersionUID = 1L;

    public OnvifDriverException(String message) {
        super(message);
    }

    /**
     * The message is built with {@link String#format(String, Object...)}.
     */
    public OnvifDriverException(String format, Object... args) {
        super(format, args);
    }
}
