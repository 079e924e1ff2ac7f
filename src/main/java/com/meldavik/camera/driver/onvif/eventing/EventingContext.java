/*
 * Bundles what an eventing strategy needs to know about one device: its id, the ONVIF eventing
 * service, the driver context, the event receiver and its cameras. The fields are set only by the
 * Builder. The constructor is private, so every instance passes through build(). build() rejects a
 * missing id, service, receiver or driver context and an empty camera list. The getters return the
 * stored references, and the camera list is an ImmutableList.
 */
package com.meldavik.camera.driver.onvif.eventing;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.util.Objects;
import java.util.Optional;

/******************************************************************************/
/** EventingContext is responsible for containing all the relevant information
 *  about the device that is being operated on by an EventingStrategy.
 *
 */
public class EventingContext {

    private String deviceId;

    private OnvifService eventingService;

    private DriverContext driverContext;

    /**
     * Held as an Optional, but build() rejects a null receiver, so a built context always holds a
     * present value.
     */
    private Optional<EventReceiver> eventReceiver;

    /**
     * Never empty on a built context; strategies such as the Axis one read the first element
     * directly.
     */
    private ImmutableList<? extends CameraDevice> cameras;

    //-------------------------------------------------------------------------

    private EventingContext() {
    }

    //-------------------------------------------------------------------------

    public String getDeviceId() {
        return deviceId;
    }

    public OnvifService getEventingService() {
        return eventingService;
    }

    public Optional<EventReceiver> getEventReceiver() {
        return eventReceiver;
    }

    public DriverContext getDriverContext() {
        return driverContext;
    }

    public ImmutableList<? extends CameraDevice> getCameras() {
        return cameras;
    }

    //-------------------------------------------------------------------------

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String deviceId;
        private OnvifService eventingService;
        private EventReceiver eventReceiver;
        private DriverContext driverContext;
        private ImmutableList<? extends CameraDevice> cameras;

        /**
         * Creates a Builder in its initial cleared state.
         */
        public Builder() {
            // Starting from clear() gives cameras an empty list instead of null, so the isEmpty
            // check in build() has a list to test.
            clear();
        }

        /**
         * Clears all field values, restoring the Builder back to a
         * known initialized state.
         * @return Builder for chaining
         */
        public Builder clear() {
            // Resets the Builder for reuse; contexts already built keep their own references.
            this.deviceId = null;
            this.eventingService = null;
            this.eventReceiver = null;
            this.driverContext = null;
            this.cameras = ImmutableList.of();
            return this;
        }

        public Builder withDeviceId(String id) {
            // This setter and the others except the receiver one reject null immediately with a
            // NullPointerException, before build() is reached.
            deviceId = Objects.requireNonNull(id);
            return this;
        }

        public Builder withCameras(ImmutableList<? extends CameraDevice> cameras) {
            this.cameras = Objects.requireNonNull(cameras);
            return this;
        }

        public Builder withEventingService(OnvifService eventingService) {
            this.eventingService = Objects.requireNonNull(eventingService);
            return this;
        }

        /**
         * Unlike the other setters this one accepts null, but build() then fails with
         * IllegalStateException.
         */
        public Builder withEventReciever(EventReceiver receiver) {
            this.eventReceiver = receiver;
            return this;
        }

        public Builder withDriverContext(DriverContext context) {
            this.driverContext = Objects.requireNonNull(context);
            return this;
        }

        /**
         * The checks run in order: device id, cameras, service, receiver, driver context. When
         * several values are missing, the exception names the first of these.
         */
        public EventingContext build() {
            Preconditions.checkState(deviceId != null, "Device id not set");
            Preconditions.checkState(!cameras.isEmpty(), "No cameras defined");
            Preconditions.checkState(this.eventingService != null, "Eventing service not set");
            Preconditions.checkState(this.eventReceiver != null, "EventReceiver not set");
            Preconditions.checkState(this.driverContext != null, "Driver context not set");

            // Values are copied into a fresh instance, so later Builder changes do not alter a
            // context already returned.
            EventingContext ctx = new EventingContext();
            ctx.cameras = cameras;
            ctx.deviceId = this.deviceId;
            ctx.eventReceiver = Optional.ofNullable(this.eventReceiver);
            ctx.eventingService = this.eventingService;
            ctx.driverContext = this.driverContext;
            return ctx;
        }
    }
}
