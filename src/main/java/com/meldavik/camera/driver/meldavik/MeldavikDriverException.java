/*
 * Only passes its message, and any cause, on to DriverException; it adds no state of its own.
 */
package com.meldavik.camera.driver.meldavik;

import com.meldavik.camera.driver.api.exception.DriverException;

/**
 * A failure of the Meldavik driver itself, such as a device description that cannot be read or a
 * device of an unexpected type. Unchecked, like every driver exception.
 */
public class MeldavikDriverException extends DriverException {

    public MeldavikDriverException(String message) {
        super(message);
    }

    public MeldavikDriverException(String message, Throwable cause) {
        super(message, cause);
    }
}
