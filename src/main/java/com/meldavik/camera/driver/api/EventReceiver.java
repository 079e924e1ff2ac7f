/*
 * A single-method callback, so a lambda can take each event the driver pushes.
 */
package com.meldavik.camera.driver.api;

/**
 * Receives the events a driver pushes after {@link DeviceDriver#subscribeForEvents(EventReceiver)}.
 */
@FunctionalInterface
public interface EventReceiver
{
   void newEvent(Event event);
}
