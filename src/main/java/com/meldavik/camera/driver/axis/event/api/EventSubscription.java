/*
 * One subscription as the subscription manager made it, built through its Builder and then read
 * only through getters. Nothing has a setter, so a change means building a new instance. Next to
 * the device, source, receiver and eventing client, it keeps one action configuration id and one
 * rule id for the active state and one pair for the inactive state.
 */
package com.meldavik.camera.driver.axis.event.api;

import com.meldavik.camera.driver.api.DriverEventType;
import com.meldavik.camera.driver.api.EventReceiver;

import java.math.BigInteger;
import java.util.Optional;

/**
 * One subscription on a device: the source whose events it delivers, the receiver they go to, and
 * the ids of the action configurations and rules made for it on the device.
 */
public class EventSubscription {

    private String name;
    private String deviceId;
    private String sourceId;
    /**
     * Wrapped in Optional by the constructor, so getEventReceiver never returns null; a
     * subscription built without a receiver gets Optional.empty().
     */
    private Optional<EventReceiver> eventReceiver;
    private EventingClient eventingClient;
    /**
     * The type of the events this subscription delivers, set through the builder's withEventType.
     */
    private DriverEventType type;
    /**
     * The four ids are BigInteger and may be null when the builder never set them, because build()
     * checks nothing.
     */
    private BigInteger activeConfigId;
    private BigInteger inactiveConfigId;
    private BigInteger activeRuleId;
    private BigInteger inactiveRuleId;

    private EventSubscription(Builder builder) {
        this.name = builder.name;
        this.deviceId = builder.deviceId;
        this.sourceId = builder.sourceId;
        this.eventReceiver = Optional.ofNullable(builder.eventReceiver);
        this.eventingClient = builder.eventingClient;
        this.type = builder.type;
        this.activeConfigId = builder.activeConfigId;
        this.inactiveConfigId = builder.inactiveConfigId;
        this.activeRuleId = builder.activeRuleId;
        this.inactiveRuleId = builder.inactiveRuleId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getName() {
        return name;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public Optional<EventReceiver> getEventReceiver() {
        return eventReceiver;
    }

    public EventingClient getEventingClient() {
        return eventingClient;
    }

    public DriverEventType getType() {
        return type;
    }

    public BigInteger getActiveConfigId() {
        return activeConfigId;
    }

    public BigInteger getInactiveConfigId() {
        return inactiveConfigId;
    }

    public BigInteger getActiveRuleId() {
        return activeRuleId;
    }

    public BigInteger getInactiveRuleId() {
        return inactiveRuleId;
    }

    public static class Builder {
        private String name;
        private String deviceId;
        private String sourceId;
        /**
         * A plain nullable reference here; only the constructor turns it into an Optional.
         */
        private EventReceiver eventReceiver;
        private EventingClient eventingClient;
        private DriverEventType type;
        private BigInteger activeConfigId;
        private BigInteger inactiveConfigId;
        private BigInteger activeRuleId;
        private BigInteger inactiveRuleId;

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder withSourceId(String sourceId) {
            this.sourceId = sourceId;
            return this;
        }

        public Builder withEventReceiver(EventReceiver eventReceiver) {
            this.eventReceiver = eventReceiver;
            return this;
        }

        public Builder withEventingClient(EventingClient eventingClient) {
            this.eventingClient = eventingClient;
            return this;
        }

        /**
         * Sets the field read back by getType.
         */
        public Builder withEventType(DriverEventType type) {
            this.type = type;
            return this;
        }

        public Builder withActiveConfigId(BigInteger activeConfigId) {
            this.activeConfigId = activeConfigId;
            return this;
        }

        public Builder withInactiveConfigId(BigInteger inactiveConfigId) {
            this.inactiveConfigId = inactiveConfigId;
            return this;
        }

        public Builder withActiveRuleId(BigInteger activeRuleId) {
            this.activeRuleId = activeRuleId;
            return this;
        }

        public Builder withInactiveRuleId(BigInteger inactiveRuleId) {
            this.inactiveRuleId = inactiveRuleId;
            return this;
        }

        /**
         * Checks nothing, so every field left unset stays null except the receiver, which becomes
         * an empty Optional.
         */
        public EventSubscription build() {
            return new EventSubscription(this);
        }
    }
}
