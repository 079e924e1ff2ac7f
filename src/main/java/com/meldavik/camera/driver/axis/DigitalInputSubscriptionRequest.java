/*
 * Subscription request for the device's digital input ports. It gives the subscription manager the
 * event topic, a condition that matches one port in one state, the ALARM event type and the
 * callback URL. Instances come only from the inherited Builder's build().
 */
package com.meldavik.camera.driver.axis;

import com.meldavik.camera.driver.api.DriverEventType;
import com.meldavik.camera.driver.axis.event.api.SubscriptionRequest;

import javax.ws.rs.core.UriBuilder;

/**
 * State changes of the device's digital input ports. The device matches the port and its state,
 * and calls the alarm path of {@link AxisHttpActionEventHandler}.
 */
public class DigitalInputSubscriptionRequest extends SubscriptionRequest {

    private DigitalInputSubscriptionRequest(Builder builder) {
        super(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getEventTopic() {
        return "tns1:Device/tnsaxis:IO/Port";
    }

    @Override
    public String getConditionExpression(int portIndex, boolean active) {
        // For port 2 and active true this gives boolean(//SimpleItem[@Name="port" and @Value="2"])
        // and boolean(//SimpleItem[@Name="state" and @Value="1"]). Inactive gives Value="0", so
        // each state needs its own condition.
        return String.format("boolean(//SimpleItem[@Name=\"port\" and @Value=\"%d\"]) and boolean(//SimpleItem[@Name=\"state\" and @Value=\"%d\"])",
                portIndex, active ? 1 : 0);
    }

    @Override
    public DriverEventType getEventType() {
        return DriverEventType.ALARM;
    }

    @Override
    public String getCallbackUrl(String host, int port) {
        return UriBuilder.fromPath("").scheme("http").host(host).port(port)
                .path(AxisHttpActionEventHandler.class).path(AxisHttpActionEventHandler.class, "alarmEvent").build().toString();
    }

    public static class Builder extends SubscriptionRequest.Builder<Builder> {

        public DigitalInputSubscriptionRequest build() {
            return new DigitalInputSubscriptionRequest(this);
        }
    }
}
