/*
 * Contract for the subscriptions of all devices. subscribe turns requests into references, which
 * the caller later passes to getSubscription or unsubscribe. onEvent takes incoming device events,
 * and close removes every subscription.
 */
package com.meldavik.camera.driver.axis.event.api;

import com.google.common.collect.ImmutableList;

import java.util.Optional;

/**
 * Makes and removes the event subscriptions of all devices, and hands each event that a device
 * sends to the receiver of its subscription.
 */
public interface AxisEventSubscriptionManager {

    /**
     * Removes every subscription from its device.
     */
    void close();

    Optional<EventSubscription> getSubscription(SubscriptionReference ref);

    ImmutableList<SubscriptionReference> subscribe(ImmutableList<SubscriptionRequest> requests, EventingClient client) throws SubscriptionException;

    void unsubscribe(SubscriptionReference ref) throws SubscriptionException;

    void onEvent(AxisEvent event);
}
