/*
 * Checks that the vendor eventing strategies turn parsed ONVIF notifications into driver events
 * and choose subscription topics. setUp builds one EventingContext per test over two cameras
 * (video sources vs0 and vs1), device id dev-1, and a receiver that appends to the shared events
 * list. Each test reads that list in emission order. The helpers parse XML with
 * OnvifTestSupport.parse into the same message and topic-set types a pull or GetEventProperties
 * response carries. assertMotion and assertAlarm then check the type, device, source or alarm id,
 * and active flag of each event.
 */
package com.meldavik.camera.driver.onvif.eventing;

import static com.meldavik.camera.driver.onvif.OnvifTestSupport.parse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.MotionEvent;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.onvif.OnvifCameraDevice;
import com.meldavik.camera.driver.onvif.OnvifTestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.oasis_open.docs.wsn.b_2.FilterType;
import org.oasis_open.docs.wsn.b_2.NotificationMessageHolderType;
import org.oasis_open.docs.wsn.b_2.TopicExpressionType;
import org.oasis_open.docs.wsn.t_1.TopicSetType;
import org.onvif.ver10.events.wsdl.GetEventPropertiesResponse;
import org.onvif.ver10.events.wsdl.PullMessagesResponse;

/**
 * The vendor strategies, fed with pulled notifications and topic sets as the SOAP engine reads
 * them, on a device with two cameras (video sources vs0 and vs1).
 */
class EventingStrategyTest {

    /**
     * Several strategies' tests share these two topic paths, so motion and digital-input
     * notifications from different vendors arrive under the same topic text.
     */
    private static final String MOTION_ALARM = "tns1:VideoSource/MotionAlarm";
    private static final String DIGITAL_INPUT = "tns1:Device/Trigger/DigitalInput";

    /**
     * Collects the events of every strategy created in a test, in call order. JUnit makes a fresh
     * test instance per method, so the list starts empty each time.
     */
    private final List<Event> events = new ArrayList<>();
    private ImmutableList<OnvifCameraDevice> cameras;
    private EventingContext context;

    @BeforeEach
    void setUp() throws Exception {
        // The host environment argument is null; the strategies are driven directly through
        // onNotifications, on the test thread.
        DriverContext driverContext = OnvifTestSupport.context(OnvifTestSupport.deviceInfo("Bosch"), null);
        // The order of the tokens fixes the indexes: cameras.get(1) is the camera of vs1, which
        // lets a test tell a resolved token apart from a fallback to the first camera.
        cameras = OnvifTestSupport.cameras(driverContext, "vs0", "vs1");
        // Every strategy built in a test shares this context and therefore this one events list.
        context = EventingContext.builder()
                .withCameras(cameras)
                .withDeviceId("dev-1")
                .withEventingService(new OnvifTestSupport.ScriptedService())
                .withEventReciever(events::add)
                .withDriverContext(driverContext)
                .build();
    }

    @Test
    void strategyChosenPerManufacturer() {
        // Each manufacturer string, as written here, must map to its own strategy class. An
        // unknown manufacturer must throw VendorNotSupportedException rather than return a generic
        // strategy.
        assertInstanceOf(AxisEventingStrategy.class, EventingStrategyFactory.getStrategy(context, "AXIS"));
        assertInstanceOf(BoschEventingStrategy.class, EventingStrategyFactory.getStrategy(context, "Bosch"));
        assertInstanceOf(HikvisionEventingStrategy.class, EventingStrategyFactory.getStrategy(context, "HIKVISION"));
        assertInstanceOf(HoneywellEventingStrategy.class, EventingStrategyFactory.getStrategy(context, "Honeywell"));
        assertInstanceOf(OnCamGrandEyeEventingStrategy.class, EventingStrategyFactory.getStrategy(context, "Oncam Grandeye"));
        assertInstanceOf(SonyEventingStrategy.class, EventingStrategyFactory.getStrategy(context, "Sony"));
        assertThrows(VendorNotSupportedException.class, () -> EventingStrategyFactory.getStrategy(context, "Acme"));
    }

    @Test
    void motionNamesTheCameraOfItsVideoSource() {
        // The four strategies name the source item Source or VideoSourceToken and give the state
        // as true, 1 or false. All must resolve vs1 to the second camera, and a state of 1 must
        // count as active.
        new BoschEventingStrategy(context).onNotifications(notification(MOTION_ALARM, item("Source", "vs1"), item("State", "true")));
        new HoneywellEventingStrategy(context).onNotifications(notification(MOTION_ALARM, item("VideoSourceToken", "vs1"), item("State", "1")));
        new SonyEventingStrategy(context).onNotifications(notification(MOTION_ALARM, item("Source", "vs1"), item("State", "false")));
        new OnCamGrandEyeEventingStrategy(context).onNotifications(notification(MOTION_ALARM, item("Source", "vs1"), item("State", "true")));

        // Index i of the events list belongs to the i-th strategy above. The size check at the end
        // confirms that no strategy emitted twice.
        String camera = cameras.get(1).getId();
        assertMotion(events.get(0), "dev-1", camera, true);
        assertMotion(events.get(1), "dev-1", camera, true);
        assertMotion(events.get(2), "dev-1", camera, false);
        assertMotion(events.get(3), "dev-1", camera, true);
        assertEquals(4, events.size());
    }

    @Test
    void hikvisionMotionNamesTheCameraOfItsSourceConfigurationAndReportsChangesOnly() {
        // The same instance takes all three calls, so it must remember the last state it reported.
        // Traced: true emits, the repeated true is dropped, false emits, giving three
        // notifications and two events.
        HikvisionEventingStrategy strategy = new HikvisionEventingStrategy(context);
        String topic = "tns1:RuleEngine/CellMotionDetector/Motion";
        // Here the source item is a video source configuration token, vsc-vs1, and it must still
        // resolve to the camera whose video source is vs1.
        strategy.onNotifications(notification(topic, item("VideoSourceConfigurationToken", "vsc-vs1"), item("IsMotion", "true")));
        strategy.onNotifications(notification(topic, item("VideoSourceConfigurationToken", "vsc-vs1"), item("IsMotion", "true")));
        strategy.onNotifications(notification(topic, item("VideoSourceConfigurationToken", "vsc-vs1"), item("IsMotion", "false")));

        String camera = cameras.get(1).getId();
        assertEquals(2, events.size());
        assertMotion(events.get(0), "dev-1", camera, true);
        assertMotion(events.get(1), "dev-1", camera, false);
    }

    @Test
    void digitalInputsBecomeAlarmsOfTheDevice() {
        // Digital inputs carry no video source. The alarm id comes from InputToken or the port
        // item, and the event must carry the device id dev-1.
        new BoschEventingStrategy(context).onNotifications(notification(DIGITAL_INPUT, item("InputToken", "DI1"), item("LogicalState", "true")));
        new SonyEventingStrategy(context).onNotifications(notification(DIGITAL_INPUT, item("InputToken", "DI2"), item("LogicalState", "false")));
        AxisEventingStrategy axis = new AxisEventingStrategy(context);
        // Port -1 must yield no event: four notifications give only three events, and the third
        // one is port 3.
        axis.onNotifications(notification("tns1:Device/tnsaxis:IO/Port", item("port", "-1"), item("state", "1")));
        axis.onNotifications(notification("tns1:Device/tnsaxis:IO/Port", item("port", "3"), item("state", "1")));

        assertEquals(3, events.size());
        assertAlarm(events.get(0), "DI1", true);
        assertAlarm(events.get(1), "DI2", false);
        assertAlarm(events.get(2), "3", true);
    }

    @Test
    void axisMotionGoesToTheFirstCamera() {
        // The source item names a detection window, not a video source, so the event is expected
        // on cameras.get(0) even though two cameras exist.
        new AxisEventingStrategy(context).onNotifications(
                notification("tns1:VideoAnalytics/tnsaxis:MotionDetection", item("window", "0"), item("motion", "1")));

        assertEquals(1, events.size());
        assertMotion(events.get(0), "dev-1", cameras.get(0).getId(), true);
    }

    @Test
    void subscriptionFilterNamesTheOfferedTopics() {
        // Both topic sets include the Relay topic. In neither it stands alone, and a Relay topic
        // by itself must not produce a filter.
        TopicSetType both = topicSet("<tns1:RuleEngine><CellMotionDetector><Motion/></CellMotionDetector></tns1:RuleEngine>"
                + "<tns1:Device><Trigger><Relay/><DigitalInput/></Trigger></tns1:Device>");
        TopicSetType neither = topicSet("<tns1:Device><Trigger><Relay/></Trigger></tns1:Device>");

        // The filter holds one topic expression. Its content lists each wanted offered topic as a
        // path ending in //., joined with | in the order offered, and Relay is left out.
        FilterType filter = new HikvisionEventingStrategy(context).getSubscriptionFilter(both).get();
        TopicExpressionType expression = (TopicExpressionType) filter.getAny().get(0);
        assertEquals("tns1:RuleEngine/CellMotionDetector/Motion//.|tns1:Device/Trigger/DigitalInput//.",
                expression.getContent().get(0));
        // Other strategies are checked only for the presence or absence of a filter, not for the
        // expression text.
        assertTrue(new HoneywellEventingStrategy(context).getSubscriptionFilter(both).isPresent());
        assertEquals(Optional.empty(), new SonyEventingStrategy(context).getSubscriptionFilter(neither));
        assertFalse(new HikvisionEventingStrategy(context).getSubscriptionFilter(neither).isPresent());
    }

    /**
     * Wraps the topic XML in a GetEventProperties response and parses it, so the strategy receives
     * a TopicSetType in the shape the SOAP engine unmarshals rather than one assembled by hand.
     */
    private static TopicSetType topicSet(String topics) {
        return parse(GetEventPropertiesResponse.class,
                "<tev:GetEventPropertiesResponse><wstop:TopicSet>" + topics + "</wstop:TopicSet></tev:GetEventPropertiesResponse>")
                .getTopicSet();
    }

    /**
     * Builds one pull response with a single notification on the given topic, then returns only
     * its message list. The source and data arguments are raw item XML from item(), and the times
     * are fixed because the strategies under test only read topic and items.
     */
    private static List<NotificationMessageHolderType> notification(String topic, String source, String data) {
        return parse(PullMessagesResponse.class, "<tev:PullMessagesResponse>"
                + "<tev:CurrentTime>2024-01-01T00:00:00Z</tev:CurrentTime><tev:TerminationTime>2024-01-01T00:01:00Z</tev:TerminationTime>"
                + "<wsnt:NotificationMessage><wsnt:Topic Dialect='http://www.onvif.org/ver10/tev/topicExpression/ConcreteSet'>"
                + topic + "</wsnt:Topic><wsnt:Message><tt:Message UtcTime='2024-01-01T00:00:00Z'><tt:Source>" + source
                + "</tt:Source><tt:Data>" + data + "</tt:Data></tt:Message></wsnt:Message></wsnt:NotificationMessage>"
                + "</tev:PullMessagesResponse>").getNotificationMessage();
    }

    /**
     * Single quotes keep the attribute values free of Java escapes. The values are inserted
     * unescaped, so they must not contain quotes or angle brackets.
     */
    private static String item(String name, String value) {
        return "<tt:SimpleItem Name='" + name + "' Value='" + value + "'/>";
    }

    /**
     * The type is checked first, so an event of the wrong kind fails with a type message before
     * any field is compared.
     */
    private static void assertMotion(Event event, String deviceId, String sourceId, boolean active) {
        assertInstanceOf(MotionEvent.class, event);
        assertEquals(deviceId, event.getDeviceId());
        assertEquals(sourceId, event.getSourceId());
        assertEquals(active, event.isActive());
    }

    private void assertAlarm(Event event, String alarmId, boolean active) {
        assertInstanceOf(AlarmEvent.class, event);
        assertEquals("dev-1", event.getDeviceId());
        // The cast runs only after assertInstanceOf has passed, so a wrong event type fails there
        // rather than with a ClassCastException.
        assertEquals(alarmId, ((AlarmEvent) event).getAlarmId());
        assertEquals(active, event.isActive());
    }
}
