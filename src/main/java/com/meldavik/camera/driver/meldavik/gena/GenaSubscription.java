package com.meldavik.camera.driver.meldavik.gena;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.net.URI;

/**
 *         GENA event subscription.
 */
public class GenaSubscription {

    /** ID of the device that was subscribed to. */
    private final String deviceId;
    /** ID of the event source to which this device subscribed. */
    private final String eventSourceId;
    /** Subscription manager URI. */
    private final URI subscriptionUri;
    /** Indicates whether concatenating the input alarm index is necessary. */
    private final boolean useAlarmIndexHack;

    /** Builds a GenaSubscription.
     *
     * @param deviceId deviceId ID of the device that was subscribed to.
     * @param eventSourceId ID of the event source to which this device
     *                      subscribed.
     * @param subscriptionUri Subscription manager URI.
     * @param useAlarmIndexHack Indicates whether concatenating the input alarm
     *                          index is necessary.
     */
    public GenaSubscription(
            String deviceId,
            String eventSourceId,
            URI subscriptionUri,
            boolean useAlarmIndexHack)
    {
        // Each reference is checked before it is stored, so a built subscription never holds a
        // null device ID, event source ID or URI. A Builder that never set one of these fails here
        // with a NullPointerException.
        Preconditions.checkNotNull(deviceId, "deviceId (String) is a required field");
        this.deviceId = deviceId;
        Preconditions.checkNotNull(eventSourceId, "eventSourceId (String) is a required field");
        this.eventSourceId = eventSourceId;
        Preconditions.checkNotNull(subscriptionUri, "subscriptionUri (URI) is a required field");
        this.subscriptionUri = subscriptionUri;
        Preconditions.checkNotNull(useAlarmIndexHack, "useAlarmIndexHack (boolean) is a required field");
        this.useAlarmIndexHack = useAlarmIndexHack;
    }

    /** Returns the ID of the device that was subscribed to.
     *
     * @return device ID.
     */
    public String getDeviceId() { return this.deviceId; }

    /** Returns the ID of the event source to which the device subscribed.
     *
     * @return event source ID.
     */
    public String getEventSourceId() { return this.eventSourceId; }

    /** Returns the subscription manager URI.
     *
     * @return  subscription manager URI.
     */
    public URI getSubscriptionUri() { return this.subscriptionUri; }

    /** Indicates if concatenating the input alarm index is necessary.
     *
     * @return <code>true</code> if concatenating the input alarm index is required.
     */
    public boolean getUseAlarmIndexHack() { return this.useAlarmIndexHack; }

    /**
     * Mutable builder. Values are checked only when build() runs, so fields may be set in any
     * order and stay null until then.
     */
    public static class Builder {

        private String deviceId;
        private String eventSourceId;
        private URI subscriptionUri;
        private boolean useAlarmIndexHack;

        public Builder() {}

        /**
         * Copies every field of an existing subscription so one value can be changed and a new
         * instance built. The original is left as it was because its fields are final.
         */
        public Builder(GenaSubscription original) {
            this.deviceId = original.getDeviceId();
            this.eventSourceId = original.getEventSourceId();
            this.subscriptionUri = original.getSubscriptionUri();
            this.useAlarmIndexHack = original.getUseAlarmIndexHack();
        }

        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder eventSourceId(String eventSourceId) {
            this.eventSourceId = eventSourceId;
            return this;
        }

        public Builder subscriptionUri(URI subscriptionUri) {
            this.subscriptionUri = subscriptionUri;
            return this;
        }

        public Builder useAlarmIndexHack(boolean useAlarmIndexHack) {
            this.useAlarmIndexHack = useAlarmIndexHack;
            return this;
        }

        /**
         * Delegates to the constructor, so a missing device ID, event source ID or URI throws here
         * rather than in the setters. useAlarmIndexHack is false unless it was set.
         */
        public GenaSubscription build() {
            return new GenaSubscription(
                    this.deviceId,
                    this.eventSourceId,
                    this.subscriptionUri,
                    this.useAlarmIndexHack);
        }

    }

    /**
     * Equality covers all four fields, the same ones hashCode uses, so subscriptions can serve as
     * map keys or set members.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other)
        {
            return true;
        }
        if (!(other instanceof GenaSubscription))
        {
            return false;
        }

        GenaSubscription that = (GenaSubscription)other;

        return Objects.equal(this.deviceId, that.deviceId) && Objects.equal(this.eventSourceId, that.eventSourceId)
                && Objects.equal(this.subscriptionUri, that.subscriptionUri)
                && Objects.equal(this.useAlarmIndexHack, that.useAlarmIndexHack);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.deviceId, this.eventSourceId, this.subscriptionUri, this.useAlarmIndexHack);
    }

    @Override
    public String toString() {
        // omitNullValues drops nothing in practice, because the constructor rejects null
        // references for every field.
        return MoreObjects.toStringHelper(GenaSubscription.class)
                .add("deviceId", this.deviceId)
                .add("eventSourceId", this.eventSourceId)
                .add("subscriptionUri", this.subscriptionUri)
                .add("useAlarmIndexHack", this.useAlarmIndexHack)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Passing null throws a NullPointerException from the copy constructor.
     */
    public static Builder builder(GenaSubscription copy) {
        return new Builder(copy);
    }
}
