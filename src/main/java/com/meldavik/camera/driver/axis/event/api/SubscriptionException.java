/*
 * Unchecked exception for a subscription that could not be made or removed. It takes either a
 * message with a cause or a message formatted in the SLF4J style.
 */
package com.meldavik.camera.driver.axis.event.api;

import org.slf4j.helpers.MessageFormatter;

/**
 * A subscription could not be made or removed on a device.
 */
public class SubscriptionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SubscriptionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message is formatted with {} placeholders, as log messages are.
     */
    public SubscriptionException(String format, Object... args) {
        // arrayFormat fills each {} with the next argument in turn, so ("Failed for {} on {}",
        // "cam1", 3) gives "Failed for cam1 on 3". A call with one String and one Throwable binds
        // to the other constructor instead.
        super(MessageFormatter.arrayFormat(format, args).getMessage());
    }
}
