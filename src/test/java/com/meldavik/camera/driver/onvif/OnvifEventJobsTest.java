/*
 * Exercises event subscription through the driver against two ONVIF devices on loopback addresses:
 * one whose manufacturer has an eventing strategy, and one named Generic, which has none. The
 * devices, the host environment and a factory with conformance mode off are shared by the class
 * and closed after it. Each test makes, initialises and closes its own driver. Changes made on the
 * device side, such as motion and a digital input, reach a queue, so the test waits for each event
 * with a timeout.
 */
package com.meldavik.camera.driver.onvif;

import static com.meldavik.camera.driver.onvif.OnvifTestSupport.ADMIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.MotionEvent;
import com.meldavik.camera.driver.api.exception.EventSubscriptionException;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.device.onvif.OnvifDevice;
import stubs.host.HostEnvironment;

/**
 * The ONVIF driver's events and unsubscribe jobs: pull-point eventing against the stand-in as a
 * Bosch device, and a device of a manufacturer with no eventing strategy.
 */
class OnvifEventJobsTest {

    private static final String IP = "127.0.0.65";
    private static final String GENERIC_IP = "127.0.0.66";

    private static OnvifDevice device;
    private static OnvifDevice generic;
    private static HostEnvironment env;
    private static OnvifDriverFactory factory;

    @BeforeAll
    static void start() throws Exception {
        device = OnvifTestSupport.device(IP, "Bosch");
        generic = OnvifTestSupport.device(GENERIC_IP, "Generic");
        env = new HostEnvironment(InetAddress.getLoopbackAddress());
        factory = OnvifTestSupport.factory(env, false);
    }

    @AfterAll
    static void stop() {
        // The factory is stopped before the environment it was bound to is closed, and the devices
        // are closed last.
        factory.stop();
        env.close();
        device.close();
        generic.close();
    }

    @Test
    void eventsBringMotionOfTheCameraAndTheDigitalInputUntilUnsubscribed() throws Exception {
        DeviceDriver driver = OnvifTestSupport.driver(factory, IP, ADMIN);
        BlockingQueue<Event> events = new LinkedBlockingQueue<>();
        driver.subscribeForEvents(events::add);
        device.setMotion(true);
        Event motion = events.poll(10, TimeUnit.SECONDS);
        assertInstanceOf(MotionEvent.class, motion);
        // Motion is attributed to the camera's id, while the digital input's alarm is attributed
        // to the whole device's id.
        assertEquals(driver.getCameraDevices().get(0).getId(), motion.getSourceId());
        assertTrue(motion.isActive());
        device.setDigitalInput(true);
        Event alarm = events.poll(10, TimeUnit.SECONDS);
        assertInstanceOf(AlarmEvent.class, alarm);
        assertEquals(driver.getDeviceInformation().getId(), alarm.getSourceId());

        // After unsubscribing, a further motion change must bring no event within two seconds;
        // poll returns null in that case.
        driver.unsubscribeFromEvents();
        device.setMotion(false);
        assertNull(events.poll(2, TimeUnit.SECONDS));
        driver.close();
    }

    @Test
    void aManufacturerWithoutEventingStrategyCannotBeSubscribed() throws Exception {
        DeviceDriver driver = OnvifTestSupport.driver(factory, GENERIC_IP, ADMIN);
        // For this manufacturer, subscribing fails at once with EventSubscriptionException rather
        // than quietly delivering nothing.
        assertThrows(EventSubscriptionException.class, () -> driver.subscribeForEvents(event -> { }));
        driver.close();
    }
}
