/*
 * One event source on a device, such as a motion window or an input port, given by its index and
 * its name there.
 */
package com.meldavik.camera.driver.axis.event.api;

/**
 * One source of events on a device, such as a motion window or a digital input port, by its index
 * on the device and its name there.
 */
public class EventSource {

    private final int index;
    private final String friendlyName;

    public EventSource(int index, String friendlyName) {
        this.index = index;
        this.friendlyName = friendlyName;
    }

    public int getIndex() {
        return index;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
