/*
 * Immutable pair of the online state before and after a change; nothing requires the two values to
 * differ.
 */
package com.meldavik.camera.driver.core;

/**
 * Posted on a device's event bus when its online state changes.
 */
public class OnlineStateChangeEvent {

    private final boolean wasOnline;
    private final boolean online;

    public OnlineStateChangeEvent(boolean wasOnline, boolean online) {
        this.wasOnline = wasOnline;
        this.online = online;
    }

    public boolean wasOnline() {
        return wasOnline;
    }

    public boolean isOnline() {
        return online;
    }

    @Override
    public String toString() {
        // A device that went offline prints as OnlineStateChangeEvent[true -> false].
        return String.format("OnlineStateChangeEvent[%s -> %s]", wasOnline, online);
    }
}
