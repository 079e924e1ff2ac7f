/*
 * Base class for an event subscription. It holds a device id, a source id, an event receiver and
 * an immutable list of event sources; subclasses supply the topic, a condition expression per
 * source index, the event type and the callback URL. Instances are created through the self-typed
 * Builder, whose setters return the subclass builder type so chained calls need no casts. The
 * constructor rejects a builder that lacks a device id, a source id or a receiver.
 */
package com.meldavik.camera.driver.axis.event.api;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.DriverEventType;
import com.meldavik.camera.driver.api.EventReceiver;

import java.util.Objects;
import java.util.Optional;

public abstract class SubscriptionRequest {

    private String deviceId;
    private String sourceId;
    private ImmutableList<EventSource> sources;
    /**
     * Only assigned in the constructor, which has already checked that it is present.
     */
    private volatile Optional<EventReceiver> eventReceiver;

    protected SubscriptionRequest(Builder<?> builder) {
        // Preconditions.checkState throws IllegalStateException, not IllegalArgumentException,
        // when a field is missing.
        Preconditions.checkState(builder.deviceId != null, "DeviceId is null");
        Preconditions.checkState(builder.sourceId != null, "SourceId is null");
        Preconditions.checkState(builder.eventReceiver.isPresent(), "EventReciever is not present");

        this.deviceId = builder.deviceId;
        this.sourceId = builder.sourceId;
        this.eventReceiver = builder.eventReceiver;
        // Takes a snapshot of the sources added so far; later add calls on the same builder do not
        // change this request's list.
        this.sources = builder.builder.build();
    }

    public abstract String getEventTopic();

    public abstract String getConditionExpression(int sourceIndex, boolean inputTrue);

    public abstract DriverEventType getEventType();

    public abstract String getCallbackUrl(String ipAddress, int port);

    public String getDeviceId() {
        return deviceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public Optional<EventReceiver> getEventReceiver() {
        return this.eventReceiver;
    }

    public ImmutableList<EventSource> getEventResources() {
        return sources;
    }

    /**
     * T should be the concrete builder subclass itself, e.g. one declared as extends
     * Builder<ThatSubclass>. Otherwise the unchecked casts in the setters fail with
     * ClassCastException where the caller uses the returned value.
     */
    public static class Builder<T extends Builder<?>> {

        private String deviceId;
        private String sourceId;
        private Optional<EventReceiver> eventReceiver;
        private ImmutableList.Builder<EventSource> builder;

        public Builder() {
            clear();
        }

        @SuppressWarnings("unchecked")
        public T clear() {
            deviceId = null;
            sourceId = null;
            eventReceiver = Optional.empty();
            builder = ImmutableList.builder();
            return (T)this;
        }

        @SuppressWarnings("unchecked")
        public T withDeviceId(String id) {
            // Null ids are rejected at once with NullPointerException, unlike the receiver.
            deviceId = Objects.requireNonNull(id);
            return (T)this;
        }

        @SuppressWarnings("unchecked")
        public T withSourceId(String id) {
            sourceId = Objects.requireNonNull(id);
            return (T)this;
        }

        @SuppressWarnings("unchecked")
        public T withEventReceiver(EventReceiver receiver) {
            // A null receiver is accepted here but leaves the Optional empty, so constructing the
            // request later fails its receiver check.
            eventReceiver = Optional.ofNullable(receiver);
            return (T)this;
        }

        @SuppressWarnings("unchecked")
        public T add(EventSource source) {
            builder.add(Objects.requireNonNull(source));
            return (T)this;
        }



    }
}
