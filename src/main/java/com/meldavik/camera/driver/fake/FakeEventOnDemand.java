/*
 * Exposes REST endpoints that inject events into fake devices on demand. A POST to
 * /faker/{uuid}/event/ with motion, videoloss, alarm or analytic and a JSON body is deserialized
 * into one of the nested event subclasses, whose constructors fill in defaults for missing fields.
 * The uuid selects a FakeDriverFactory from those bound through the dynamic service reference. The
 * body's device_id then selects a cached driver in that factory, and the event goes to that
 * driver's event receiver. Any missing link ends the request with NotFoundException and delivers
 * nothing.
 */
package com.meldavik.camera.driver.fake;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.AnalyticEvent;
import com.meldavik.camera.driver.api.event.MotionEvent;
import com.meldavik.camera.driver.api.event.VideoLossEvent;
import com.meldavik.vms.http.api.RestSingleton;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.joda.time.DateTime;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/faker/{uuid}/event")
@Component(immediate = true)
public class FakeEventOnDemand implements RestSingleton {
    
    /**
     * Jackson target for motion bodies. A missing source_id falls back to device_id, so
     * {"device_id":"d1","active":true} yields source d1.
     */
    public static class FakeMotionEvent extends MotionEvent {
        
        @JsonCreator
        protected FakeMotionEvent(
                @JsonProperty("device_id") String deviceId,
                @JsonProperty("event_time") DateTime eventTime,
                @JsonProperty("active") Boolean active,
                @JsonProperty("source_id") String sourceId) {
            super(deviceId, eventTime, active, sourceId == null ? deviceId : sourceId);
        }

    }

    /**
     * For alarm bodies, alarm_index defaults to "1" and source_id defaults to device_id; the
     * second argument passed to the parent is always 0.
     */
    public static class FakeAlarmEvent extends AlarmEvent {
    
        @JsonCreator
        protected FakeAlarmEvent(
                @JsonProperty("device_id") String deviceId,
                @JsonProperty("event_time") DateTime eventTime,
                @JsonProperty("active") Boolean active,
                @JsonProperty("source_id") String sourceId,
                @JsonProperty("alarm_index") String alarmIndex) {
            super(alarmIndex == null ? "1" : alarmIndex, 0, deviceId, eventTime, active, 
                    sourceId == null ? deviceId : sourceId);
        }
    
    }
    
    /**
     * The JSON field type is bound to the subtype parameter; source_id falls back to device_id as
     * in the other bodies.
     */
    public static class FakeAnalyticEvent extends AnalyticEvent {
        
        @JsonCreator
        protected FakeAnalyticEvent(
                @JsonProperty("device_id") String deviceId,
                @JsonProperty("event_time") DateTime eventTime,
                @JsonProperty("active") Boolean active,
                @JsonProperty("type") AnalyticEvent.Type subtype,
                @JsonProperty("source_id") String sourceId) {
            super(deviceId, eventTime, subtype, active, sourceId == null ? deviceId : sourceId);
        }
    }
    
    /**
     * Video loss body, with the same source_id fallback to device_id.
     */
    public static class FakeVideoLossEvent extends VideoLossEvent {
        
        @JsonCreator
        protected FakeVideoLossEvent(
                @JsonProperty("device_id") String deviceId,
                @JsonProperty("event_time") DateTime eventTime,
                @JsonProperty("active") Boolean active,
                @JsonProperty("source_id") String sourceId) {
            super(deviceId, eventTime, active, sourceId == null ? deviceId : sourceId);
        }
    }
    
    private static final Logger LOG = LoggerFactory.getLogger(FakeEventOnDemand.class);
    
    /**
     * Factories keyed by their driver UUID. The map is concurrent because dynamic binds and
     * unbinds can run while requests read it.
     */
    private Map<UUID,FakeDriverFactory> fakers = new ConcurrentHashMap<>();
    
    @Reference(cardinality = ReferenceCardinality.MULTIPLE,
            policy = ReferencePolicy.DYNAMIC)
    public void bindFakeDriverFactory(FakeDriverFactory factory) {
        // The key is the driver id of the first provided description; unbind computes it the same
        // way, so it removes the same entry.
        this.fakers.put(factory.getProvidedDriverDescriptions().get(0).getDriverId(), factory);
    }
    
    public void unbindFakeDriverFactory(FakeDriverFactory factory) {
        this.fakers.remove(factory.getProvidedDriverDescriptions().get(0).getDriverId());
    }

    /**
     * The four overloads differ only in path and event subclass; all of them route through
     * sendEvent using the body's device_id.
     */
    @POST
    @Path("motion")
    @Consumes("application/json")
    public void postEvent(@PathParam("uuid") UUID driverId, FakeMotionEvent event) {
        LOG.info("Faking a motion event on {}", event.getDeviceId());
        sendEvent(driverId, event.getDeviceId(), event);
    }

    @POST
    @Path("videoloss")
    @Consumes("application/json")
    public void postEvent(@PathParam("uuid") UUID driverId, FakeVideoLossEvent event) {
        LOG.info("Faking a video loss event on {}", event.getDeviceId());
        sendEvent(driverId, event.getDeviceId(), event);
    }

    @POST
    @Path("alarm")
    @Consumes("application/json")
    public void postEvent(@PathParam("uuid") UUID driverId, FakeAlarmEvent event) {
        LOG.info("Faking an alarm event on {}", event.getDeviceId());
        sendEvent(driverId, event.getDeviceId(), event);
    }

    @POST
    @Path("analytic")
    @Consumes("application/json")
    public void postEvent(@PathParam("uuid") UUID driverId, FakeAnalyticEvent event) {
        LOG.info("Faking an analytic event on {}", event.getDeviceId());
        sendEvent(driverId, event.getDeviceId(), event);
    }
    
    /**
     * Checks run in order: driver, then device, then receiver. Each failure throws
     * NotFoundException, which JAX-RS turns into a 404 response.
     */
    private void sendEvent(UUID driverId, String deviceId, Event event) {
        if (!fakers.containsKey(driverId)) {
            throw new NotFoundException("No such driver");
        }
        // deviceId comes from the request body and is matched against the factory's cache keys.
        Optional<FakeDeviceDriver> driverOpt = fakers.get(driverId).getCachedDriver(deviceId);
        if (driverOpt.isPresent()) {
            if (driverOpt.get().getEventReceiver().isPresent()) {
                driverOpt.get().getEventReceiver().get().newEvent(event);
            } else {
                throw new NotFoundException("No one listening for events");
            }
        } else {
            throw new NotFoundException("No such device");
        }
    }

}
