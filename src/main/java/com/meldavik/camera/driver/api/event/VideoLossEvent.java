/*
 * Video loss event built through a builder. A caller starts from builder(), or from builder(copy)
 * to change an existing event, and sets fields through setters that check their input. build()
 * then hands the fields to Event with the type fixed to VIDEO_LOSS.
 */
package com.meldavik.camera.driver.api.event;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.DriverEventType;
import com.meldavik.camera.driver.api.Event;

import org.joda.time.DateTime;

/**
 * Video loss event whose type is always VIDEO_LOSS.
 */
public class VideoLossEvent extends Event
{
    protected VideoLossEvent(String deviceId, DateTime eventTime, Boolean active, String sourceId)
    {
        // The event type is not a builder field, so every instance gets VIDEO_LOSS here and the
        // copy builder never has to carry a type over.
        super(deviceId, eventTime, DriverEventType.VIDEO_LOSS, active, sourceId);
    }

    public static class Builder
    {
        private String deviceId;
        private DateTime eventTime;
        private Boolean active;
        private String sourceId;

        private Builder()
        {
        }

        /**
         * Takes every field from an existing event, so a caller can change one field and build a
         * modified copy while the original stays as it is.
         */
        private Builder(VideoLossEvent copy)
        {
            this.deviceId = copy.getDeviceId();
            this.eventTime = copy.getEventTime();
            this.active = copy.isActive();
            this.sourceId = copy.getSourceId();
        }

        public Builder deviceId(String deviceId)
        {
            Preconditions.checkNotNull(deviceId);
            // Refuses the empty string as well as null, unlike sourceId, which only has to be
            // non-null, so sourceId("") is accepted.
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
            // The value is a boxed Boolean, so null has to be refused here; the copy builder takes
            // isActive() as it is and skips this check.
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

        public VideoLossEvent build()
        {
            // A setter that was never called leaves its field null, and build() passes it on
            // unchecked, so builder().build() hands four nulls to the constructor.
            return new VideoLossEvent(deviceId, eventTime, active, sourceId);
        }
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static Builder builder(VideoLossEvent copy)
    {
        return new Builder(copy);
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
            .add("deviceId", getDeviceId())
            .add("eventTime", getEventTime())
            .add("eventType", getEventType())
            .add("active", isActive())
            .add("sourceId", getSourceId())
            .omitNullValues()
            .toString();
    }
}
