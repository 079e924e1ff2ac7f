/*
 * Describes an alarm raised by a device: an alarm id and index on top of the common event fields,
 * with the event type fixed to ALARM. The Builder rejects null as each setter is called. build()
 * passes its fields to the protected constructor, which requires alarmId and alarmIndex; any field
 * never set reaches the constructor as null. builder(copy) starts from an existing event's values.
 * equals and hashCode add the two alarm fields to the superclass's result.
 */
package com.meldavik.camera.driver.api.event;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.DriverEventType;
import com.meldavik.camera.driver.api.Event;

import org.joda.time.DateTime;

public class AlarmEvent extends Event
{
    private String alarmId;
    private Integer alarmIndex;

    protected AlarmEvent(String alarmId, Integer alarmIndex, String deviceId, DateTime eventTime, Boolean active, String sourceId)
    {
        // The event type is always ALARM here; callers cannot choose it.
        super(deviceId, eventTime, DriverEventType.ALARM, active, sourceId);

        // The setters already reject null, so these checks catch only a Builder on which alarmId
        // or alarmIndex was never called.
        Preconditions.checkNotNull(alarmId, "alarmId (String) is a required field");
        Preconditions.checkNotNull(alarmIndex, "alarmIndex (Integer) is a required field");

        this.alarmId = alarmId;
        this.alarmIndex = alarmIndex;
    }

    public String getAlarmId()
    {
        return this.alarmId;
    }

    public Integer getAlarmIndex()
    {
        return this.alarmIndex;
    }

    public static class Builder
    {
        private String alarmId;
        private Integer alarmIndex;
        private String deviceId;
        private DateTime eventTime;
        private Boolean active;
        private String sourceId;

        private Builder()
        {
        }

        /**
         * Every field is read back through the getters, including the inherited ones, so the copy
         * carries the same device, time, active flag and source.
         */
        private Builder(AlarmEvent copy)
        {
            this.alarmId = copy.getAlarmId();
            this.alarmIndex = copy.getAlarmIndex();
            this.deviceId = copy.getDeviceId();
            this.eventTime = copy.getEventTime();
            this.active = copy.isActive();
            this.sourceId = copy.getSourceId();
        }

        public Builder alarmId(String alarmId)
        {
            Preconditions.checkNotNull(alarmId);
            this.alarmId = alarmId;
            return this;
        }

        public Builder alarmIndex(Integer alarmIndex)
        {
            Preconditions.checkNotNull(alarmIndex);
            this.alarmIndex = alarmIndex;
            return this;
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

        public AlarmEvent build()
        {
            return new AlarmEvent(
                alarmId,
                alarmIndex,
                deviceId,
                eventTime,
                active,
                sourceId);
        }
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static Builder builder(AlarmEvent copy)
    {
        return new Builder(copy);
    }

    @Override
    public String toString()
    {
        // Fields left null are omitted from the text.
        return MoreObjects.toStringHelper(this)
            .add("alarmId", alarmId)
            .add("alarmIndex", alarmIndex)
            .add("deviceId", getDeviceId())
            .add("eventTime", getEventTime())
            .add("eventType", getEventType())
            .add("active", isActive())
            .add("sourceId", getSourceId())
            .omitNullValues()
            .toString();
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other) {
            return true;
        }
        // Any subclass of AlarmEvent passes this check, not only AlarmEvent itself; null and
        // unrelated types return false.
        if ((other == null)
                || !AlarmEvent.class.isAssignableFrom(other.getClass()))
        {
            return false;
        }

        AlarmEvent that = (AlarmEvent) other;
        // The superclass comparison runs first, and only if it matches are the two alarm fields
        // compared.
        return super.equals(other)
            && Objects.equal(alarmId, that.alarmId)
            && Objects.equal(alarmIndex, that.alarmIndex);
    }

    @Override
    public int hashCode()
    {
        // Sums the inherited hash with one hash per alarm field. Objects.hashCode of a single
        // value hashes a one-element array, giving 31 plus that value's hash; for example,
        // alarmIndex 3 contributes 31 + 3 = 34.
        return super.hashCode() + Objects.hashCode(alarmId) + Objects.hashCode(alarmIndex);
    }
}
