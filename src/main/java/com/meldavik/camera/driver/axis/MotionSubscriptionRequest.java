/*
 * Subscription request for motion in the device's detection windows. It gives the subscription
 * manager the event topic, a condition that matches one window in one motion state, the MOTION
 * event type and the callback URL. Instances come only from the inherited Builder's build().
 */
package com.meldavik.camera.driver.axis;

import com.meldavik.camera.driver.api.DriverEventType;
import com.meldavik.camera.driver.axis.event.api.SubscriptionRequest;

import javax.ws.rs.core.UriBuilder;

/**
 * Motion of the device's motion detection windows. The device matches the window and its motion
 * state, and calls the motion path of {@link AxisHttpActionEventHandler}.
 */
public class MotionSubscriptionRequest extends SubscriptionRequest {

    private MotionSubscriptionRequest(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getEventTopic() {
        return "tns1:VideoAnalytics/tnsaxis:MotionDetection";
    }

    @Override
    public String getConditionExpression(int windowIndex, boolean active) {
        // For window 3 and active false this gives boolean(//SimpleItem[@Name="window" and
        // @Value="3"]) and boolean(//SimpleItem[@Name="motion" and @Value="0"]), so each state
        // needs its own condition.
        return String.format("boolean(//SimpleItem[@Name=\"window\" and @Value=\"%d\"]) and boolean(//SimpleItem[@Name=\"motion\" and @Value=\"%d\"])",
                windowIndex, active ? 1 : 0);
    }

    @Override
    public DriverEventType getEventType() {
        return DriverEventType.MOTION;
    }

    @Override
    public String getCallbackUrl(String host, int port) {
        return UriBuilder.fromPath("").scheme("http").host(host).port(port)
                .path(AxisHttpActionEventHandler.class).path(AxisHttpActionEventHandler.class, "motionEvent").build().toString();
    }

    public static class Builder extends SubscriptionRequest.Builder<Builder> {

        public MotionSubscriptionRequest build() {
            return new MotionSubscriptionRequest(this);
        }
    }
}
