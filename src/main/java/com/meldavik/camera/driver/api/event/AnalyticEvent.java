/*
 * Describes an analytic detection from a device, with the event type fixed to ANALYTIC and a
 * subtype naming which analytic fired. A Builder gathers the fields, rejecting null on each setter
 * call, and build() passes them to the protected constructor. builder(copy) starts from an
 * existing event's values. toString lists the fields and skips nulls; equals and hashCode are not
 * overridden here.
 */
package com.meldavik.camera.driver.api.event;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.DriverEventType;
import com.meldavik.camera.driver.api.Event;

import org.joda.time.DateTime;

public class AnalyticEvent extends Event
{
    public static enum Type
    {
        ABANDONED_OBJECT,
        ADAPTIVE_MOTION,
        DIRECTIONAL_MOTION,
        LOITERING,
        MOTION,
        OBJECT_COUNT,
        OBJECT_REMOVAL,
        SABOTAGE,
        STOPPED_VEHICLE;
    }

    private Type analyticType;


    /**
     * subType is stored without a null check. A Builder whose analyticType was never set therefore
     * produces an event whose getAnalyticType returns null.
     */
    protected AnalyticEvent(String deviceId, DateTime eventTime, Type subType, Boolean active, String sourceId)
    {
        // subType is not passed on to the superclass, and the type given to the superclass is
        // always ANALYTIC.
        super(deviceId, eventTime, DriverEventType.ANALYTIC, active, sourceId);

        this.analyticType = subType;
    }

    public Type getAnalyticType()
    {
        return this.analyticType;
    }

    public static class Builder
    {
        private String deviceId;
        private DateTime eventTime;
        private Boolean active;
        private String sourceId;
        private Type analyticType;

        private Builder()
        {
        }

        private Builder(AnalyticEvent copy)
        {
            this.deviceId = copy.getDeviceId();
            this.eventTime = copy.getEventTime();
            this.active = copy.isActive();
            this.sourceId = copy.getSourceId();
            this.analyticType = copy.getAnalyticType();
        }

        public Builder deviceId(String deviceId)
        {
            Preconditions.checkNotNull(deviceId);
            // An empty device id is refused here with IllegalArgumentException, before build() is
            // reached.
            Preconditions.checkArgument(!deviceId.isEmpty(), "Device id must not be empty");
            this.deviceId = deviceId;
            return this;
        }

        public Builder eventTime(DateTime eventTime)
        {
            Preconditions.checkNotNull(eventTime);
            this.eventTime = eventTime;
            return this;
        }

        public Builder active(Boolean active)
        {
            Preconditions.checkNotNull(active);
            this.active = active;
            return this;
        }

        public Builder sourceId(String sourceId)
        {
            Preconditions.checkNotNull(sourceId);
            this.sourceId = sourceId;
            return this;
        }

        public Builder analyticType(Type type)
        {
            // checkNotNull returns its argument, so the check and the assignment happen in one
            // step.
            this.analyticType = Preconditions.checkNotNull(type);
            return this;
        }

        public AnalyticEvent build()
        {
            return new AnalyticEvent(
                deviceId,
                eventTime,
                analyticType,
                active,
                sourceId);
        }
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static Builder builder(AnalyticEvent copy)
    {
        return new Builder(copy);
    }

    @Override
    public String toString()
    {
        // Null fields, such as an unset analyticType, are left out of the text.
        return MoreObjects.toStringHelper(this)
            .add("deviceId", getDeviceId())
            .add("eventTime", getEventTime())
            .add("eventType", getEventType())
            .add("analyticType", getAnalyticType())
            .add("active", isActive())
            .add("sourceId", getSourceId())
            .omitNullValues()
            .toString();
    }
}
