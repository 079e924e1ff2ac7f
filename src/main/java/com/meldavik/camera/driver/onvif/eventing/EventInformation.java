/*
 * Immutable value holding a message's state and an optional source token. It is built only within
 * this package, by the strategy's message parsing, and read by the vendor strategies that turn it
 * into events.
 */
package com.meldavik.camera.driver.onvif.eventing;

import com.google.common.base.MoreObjects;

import java.util.Objects;
import java.util.Optional;

/**
 * The two values a strategy reads from a notification's tt:Message: the state from a Data
 * SimpleItem, and the token of the source it is about from a Source SimpleItem, if there was one.
 */
public class EventInformation {

    private final String state;

    private final Optional<String> sourceToken;

    /**
     * Neither value may be null; a missing source is passed as an empty Optional, never as null.
     */
    EventInformation(String state, Optional<String> sourceToken) {
        this.state = Objects.requireNonNull(state);
        this.sourceToken = Objects.requireNonNull(sourceToken);
    }

    public String getState() {
        return state;
    }

    public Optional<String> getSourceToken() {
        return sourceToken;
    }

    @Override
    public String toString() {
        // An empty source token becomes null here and is then omitted from the text.
        return MoreObjects.toStringHelper(EventInformation.class)
                .add("state", state)
                .add("sourceToken", sourceToken.orElse(null))
                .omitNullValues()
                .toString();
    }
}
