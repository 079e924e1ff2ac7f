/*
 * Immutable record of one device event, filled through its Builder;
 * AxisEventSubscriptionManager.onEvent takes it.
 */
package com.meldavik.camera.driver.axis.event.api;

import com.meldavik.camera.driver.api.DriverEventType;

import org.joda.time.DateTime;

/**
 * An event as a device sent it: its type, the source it belongs to, the index of the window or port
 * on the device and its state. The event time is when it was built.
 */
public class AxisEvent {

    private final DriverEventType eventType;
    private final String sourceId;
    /**
     * The window or port index on the device, kept apart from the string sourceId.
     */
    private final int eventSourceId;
    private final boolean active;
    private final DateTime eventTime;

    private AxisEvent(Builder builder) {
        this.eventType = builder.eventType;
        this.sourceId = builder.sourceId;
        this.eventSourceId = builder.eventSourceId;
        this.active = builder.active;
        // The time is taken when build() runs, not from the device, so any delay before building
        // moves it later.
        this.eventTime = DateTime.now();
    }

    public static Builder builder() {
        return new Builder();
    }

    public DriverEventType getEventType() {
        return eventType;
    }

    public String getSourceId() {
        return sourceId;
    }

    public int getEventSourceId() {
        return eventSourceId;
    }

    public boolean isActive() {
        return active;
    }

    public DateTime getEventTime() {
        return eventTime;
    }

    public static class Builder {
        /**
         * Unset fields keep Java defaults: eventType and sourceId stay null, eventSourceId 0 and
         * active false, and build() checks none of them. An index never set therefore reads the
         * same as window or port 0.
         */
        private DriverEventType eventType;
        private String sourceId;
        private int eventSourceId;
        private boolean active;

        public Builder withEventType(DriverEventType eventType) {
            this.eventType = eventType;
            return this;
        }

        public Builder withSourceId(String sourceId) {
            this.sourceId = sourceId;
            return this;
        }

        public Builder withEventSourceId(int eventSourceId) {
            this.eventSourceId = eventSourceId;
            return this;
        }

        public Builder withActive(boolean active) {
            this.active = active;
            return this;
        }

        public AxisEvent build() {
            return new AxisEvent(this);
        }
    }
}
