/*
 * Handle that a caller gets back from subscribe and passes to getSubscription or unsubscribe. It
 * carries the subscription id together with the same event type and source index pair that an
 * AxisEvent carries.
 */
package com.meldavik.camera.driver.axis.event.api;

import com.meldavik.camera.driver.api.DriverEventType;

/**
 * What a driver keeps of one subscription made by the subscription manager: its id, the type of
 * its events and the index of its event source.
 */
public class SubscriptionReference {

    private final String subscriptionId;
    private final DriverEventType subscriptionType;
    /**
     * An index on the device, the same kind of number as AxisEvent.getEventSourceId, not its
     * string sourceId.
     */
    private final int eventSourceId;

    public SubscriptionReference(String subscriptionId, DriverEventType subscriptionType, int eventSourceId) {
        this.subscriptionId = subscriptionId;
        this.subscriptionType = subscriptionType;
        this.eventSourceId = eventSourceId;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public DriverEventType getSubscriptionType() {
        return subscriptionType;
    }

    public int getEventSourceId() {
        return eventSourceId;
    }
}
