/*
 * Receives the HTTP GET notifications that Axis devices send when a motion window or alarm input
 * changes state, turns the query parameters into an AxisEvent, and passes it to the subscription
 * manager's onEvent. The manager must be injected through setSubscriptionManager; until then
 * notifications are logged and discarded. Both endpoints always answer 200 OK, whether or not the
 * event could be routed.
 */
package com.meldavik.camera.driver.axis;

import com.meldavik.camera.driver.api.DriverEventType;
import com.meldavik.camera.driver.axis.event.api.AxisEvent;
import com.meldavik.camera.driver.axis.event.api.AxisEventSubscriptionManager;
import com.meldavik.vms.http.api.RestSingleton;

import java.util.Objects;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/axis/event/notification")
public class AxisHttpActionEventHandler implements RestSingleton {

    private static final Logger LOG = LoggerFactory.getLogger(AxisHttpActionEventHandler.class);

    private AxisEventSubscriptionManager eventHandler;

    public void setSubscriptionManager(AxisEventSubscriptionManager handler) {
        // Null is rejected, so once set the manager cannot be cleared through this method.
        this.eventHandler = Objects.requireNonNull(handler);
    }

    /**
     * The query parameter names match the parameters string written into the action
     * configurations; under JAX-RS a missing active or itemId arrives as false or 0.
     */
    @GET
    @Path("/motion")
    public Response motionEvent(@QueryParam("active") boolean active, @QueryParam("sourceId") String sourceId, @QueryParam("itemId") int windowId, @QueryParam("itemFriendlyName") String windowName) {

        LOG.debug("Received motion event (sourceId={}, active={}, window={}", sourceId, active, windowName);
        if (this.eventHandler != null) {

            // itemId becomes the event source ID (the window index for motion), and the event type
            // comes from the path, not from the request.
            AxisEvent event = AxisEvent.builder()
                .withActive(active)
                .withSourceId(sourceId)
                .withEventSourceId(windowId)
                .withEventType(DriverEventType.MOTION)
                .build();
            
            eventHandler.onEvent(event);
        } else {
            LOG.warn("No subscription manager available, cannot process motion event");
        }

        // Tell device we received the event.  Don't really care if we can handle it.
        return Response.ok().build();
    }

    @GET
    @Path("/alarm")
    public Response alarmEvent(@QueryParam("active") boolean active, @QueryParam("sourceId") String sourceId, @QueryParam("itemId") int inputId, @QueryParam("itemFriendlyName") String inputName) {

        LOG.debug("Recieve alarm event (sourceId={}, active={}, input={})", sourceId, active, inputName);
        if (this.eventHandler != null) {

            // The input index becomes the event source ID, which the manager turns into the alarm
            // ID and index.
            AxisEvent event = AxisEvent.builder()
                .withActive(active)
                .withSourceId(sourceId)
                .withEventSourceId(inputId)
                .withEventType(DriverEventType.ALARM)
                .build();

            eventHandler.onEvent(event);
        } else {
            LOG.warn("No subscription manager available, cannot process alarm event");
        }

        // Tell device we received the event.  Don't really care if we can handle it.
        return Response.ok().build();
    }
}
