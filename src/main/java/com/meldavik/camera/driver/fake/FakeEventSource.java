package com.meldavik.camera.driver.fake;

import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.meldavik.camera.driver.api.DriverEventType;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.MotionEvent;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Alternates inactive and active periods for as long as the service thread runs. An interrupt
 * during a sleep ends run() with an exception.
 */
public class FakeEventSource extends AbstractExecutionThreadService {

    private static final int MILLIS_IN_SECOND = 1000;
    private static final Logger LOG = LoggerFactory.getLogger(FakeEventSource.class);

    private final DriverEventType type;
    private final Integer activePeriodMax;
    private final Integer activePeriodMin;
    private final Integer inactivePeriodMax;
    private final Integer inactivePeriodMin;
    private final AtomicReference<EventReceiver> eventReceiver = new AtomicReference<>();

    private final String deviceId;
    private final String cameraId;

    /**
     * Constructor.
     *
     * @param hostAddress The device's host address, from which its device and camera ids derive. (not null).
     * @param type The event type to generate. (not null).
     * @param activePeriodMin The minimum time to be in the active state in seconds.
     * @param activePeriodMax The maximum time to be in the active state in seconds.
     * @param inactivePeriodMin The minimum time to be in the inactive state in seconds.
     * @param inactivePeriodMax The maximum time to be in the inactive state in seconds.
     */
    public FakeEventSource(
            final String hostAddress,
            final DriverEventType type,
            final Integer activePeriodMin,
            final Integer activePeriodMax,
            final Integer inactivePeriodMin,
            final Integer inactivePeriodMax) {

        LOG.info("Event src ctored with {}/{} : {}/{}", activePeriodMin, activePeriodMax,
                inactivePeriodMin, inactivePeriodMax);

        this.deviceId = FakeDeviceDriver.idFromIp(hostAddress);
        this.cameraId = FakeDeviceDriver.idFromIp(hostAddress + ":camera");
        this.type = type;
        // Seconds to milliseconds, e.g. 10 gives 10000. Null arguments throw NullPointerException
        // on unboxing. Values above 2147483 seconds overflow int.
        this.activePeriodMax = (activePeriodMax.intValue() * MILLIS_IN_SECOND);
        this.activePeriodMin = (activePeriodMin.intValue() * MILLIS_IN_SECOND);
        this.inactivePeriodMax = (inactivePeriodMax.intValue() * MILLIS_IN_SECOND);
        this.inactivePeriodMin = (inactivePeriodMin.intValue() * MILLIS_IN_SECOND);
    }

    @Override
    protected void run() throws Exception {
        ThreadLocalRandom random = ThreadLocalRandom.current();

        while (true) {
            // nextInt(min, max + 1) includes max and throws IllegalArgumentException if min > max.
            Thread.sleep(random.nextInt(inactivePeriodMin.intValue(), inactivePeriodMax.intValue() + 1));
            sendEvent(true);
            Thread.sleep(random.nextInt(activePeriodMin.intValue(), activePeriodMax.intValue() + 1));
            sendEvent(false);
        }

    }

    private void sendEvent(boolean active) {
        EventReceiver recv = this.eventReceiver.get();
        // With no receiver set, the event is dropped, but the timing loop carries on.
        if (recv != null) {
            Event e;
            switch (this.type) {
            // Alarms always use alarm id "1", index 0 and the device id as source.
            case ALARM:
                e = AlarmEvent.builder().active(active).deviceId(deviceId)
                        .eventTime(DateTime.now(DateTimeZone.UTC)).alarmId("1").alarmIndex(0).sourceId(deviceId)
                        .build();
                break;
            case MOTION:
            // Every type other than ALARM is sent as motion, with the camera as source.
            default:
                e = MotionEvent.builder().active(active).deviceId(deviceId)
                        .eventTime(DateTime.now(DateTimeZone.UTC)).sourceId(cameraId)
                        .build();
                break;
            }
            try {
                recv.newEvent(e);
            } catch (RuntimeException ex) {
                // Don't want to take down the whole party if the consumer explodes.
                LOG.warn("Caught error trying to send fake event", ex);
            }
        }
    }

    public void setEventReceiver(EventReceiver recv) {
        this.eventReceiver.set(recv);
    }

    public EventReceiver getEventReceiver() {
        return this.eventReceiver.get();
    }

}
