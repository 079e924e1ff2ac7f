/*
 * Turns Hikvision ONVIF notifications into motion and alarm events. getSubscriptionFilter reads
 * the topic set the device advertises and builds one ConcreteSet topic filter for the cell-motion
 * and digital-input topics it finds. onNotifications then sends each incoming message to a handler
 * chosen by its topic. Both handlers keep the last reported state in instance fields and send an
 * event only when that state changes, so a notification that repeats the current state is dropped.
 */
package com.meldavik.camera.driver.onvif.eventing;

import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.MotionEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;
import org.oasis_open.docs.wsn.b_2.FilterType;
import org.oasis_open.docs.wsn.b_2.NotificationMessageHolderType;
import org.oasis_open.docs.wsn.b_2.TopicExpressionType;
import org.oasis_open.docs.wsn.t_1.TopicSetType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Handles Hikvision ONVIF motion and digital input alarm detection.
 *
 */
public class HikvisionEventingStrategy extends VendorEventingStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(HikvisionEventingStrategy.class);
    /**
     * These topics are matched against notification topics, and with "//." appended they become
     * the subscription filter expressions; the alarm topic below works the same way.
     */
    private static final String MOTION_TOPIC = "tns1:RuleEngine/CellMotionDetector/Motion";
    private static final String ALARM_TOPIC = "tns1:Device/Trigger/DigitalInput";
    /**
     * Last reported states, of motion and of each digital input by its token. All start inactive,
     * so a first notification reporting the inactive state sends no event.
     */
    private boolean motionActive = false;
    private final Map<String, Boolean> alarmStates = new HashMap<>();

    public HikvisionEventingStrategy(final EventingContext context) {
        super(context);
    }

    @Override
    Optional<FilterType> getSubscriptionFilter(final TopicSetType topicSet) {
        StringBuilder sb = new StringBuilder();

        // Motion is offered only when the tree nests RuleEngine, CellMotionDetector and Motion,
        // and alarms only when it nests Device, Trigger and DigitalInput; any other root element
        // adds nothing.
        for (Element topic : getTopicSetElements(topicSet)) {
            if (topic.getLocalName().equals("RuleEngine")) {
                Optional<Element> match = searchForElementByLocalName(topic.getChildNodes(), "CellMotionDetector");
                if (match.isPresent()) {
                    // The children of CellMotionDetector are searched for a Motion topic.
                    Optional<Element> motion = searchForElementByLocalName(match.get().getChildNodes(), "Motion");
                    if (motion.isPresent()) {
                        appendTopicExpression(sb, MOTION_TOPIC + "//.");
                    }
                }
            } else if (topic.getLocalName().equals("Device")) {
                Optional<Element> match = searchForElementByLocalName(topic.getChildNodes(), "Trigger");
                if (match.isPresent()) {
                    match = searchForElementByLocalName(match.get().getChildNodes(), "DigitalInput");
                    if (match.isPresent()) {
                        appendTopicExpression(sb, ALARM_TOPIC + "//.");
                    }
                }
            }
        }


        // An empty builder means neither topic was found, and an empty Optional is returned
        // instead of a filter with no expressions; otherwise every found expression goes into a
        // single TopicExpression in the ConcreteSet dialect.
        if (sb.length() > 0) {
            FilterType filter = new FilterType();
            TopicExpressionType expr = new TopicExpressionType();
            expr.setDialect("http://www.onvif.org/ver10/tev/topicExpression/ConcreteSet");
            expr.getContent().add(sb.toString());
            filter.getAny().add(expr);
            return Optional.of(filter);
        } else {
            return Optional.empty();
        }
    }

    @Override
    public void onNotifications(final List<NotificationMessageHolderType> notifications) {

        notifications.forEach(msg -> {
            // Motion is tested first, and a message matching neither topic is ignored without
            // error.
            if (matchesEventTopic(msg.getTopic(), MOTION_TOPIC)) {
                handleMotionEvent(msg);
            } else if (matchesEventTopic(msg.getTopic(), ALARM_TOPIC)) {
                handleDigitalInputEvent(msg);
            }
        });
    }

    private void handleMotionEvent(final NotificationMessageHolderType notificationMsg) {
        // The source token is read from VideoSourceConfigurationToken and the state from IsMotion;
        // when getEventInformation returns empty, the message is dropped.
        Optional<EventInformation> eventInfo = getEventInformation(notificationMsg, "VideoSourceConfigurationToken", "IsMotion");

        if (eventInfo.isPresent()) {
            // Only the exact string "true" counts as active, so "1" or "TRUE" reads as inactive.
            boolean active = eventInfo.get().getState().equals("true");
            // One flag covers every video source on the device. Example: states true, true, false
            // send two events, active and then inactive, and the second true is dropped.
            if (active != motionActive) {
                // State changed
                motionActive = active;
                // The source id comes from the video source configuration token.
                String sourceId = getCameraDeviceIdFromVideoSourceConfigToken(eventInfo.get().getSourceToken());
                sendEvent(MotionEvent.builder()
                    .eventTime(DateTime.now())
                    .active(active)
                    .deviceId(getContext().getDeviceId())
                    .sourceId(sourceId)
                    .build());
            }
        }
    }

    private void handleDigitalInputEvent(final NotificationMessageHolderType notificationMsg) {
        Optional<EventInformation> eventInfo = getEventInformation(notificationMsg, "InputToken", "LogicalState");

        if (eventInfo.isPresent()) {
            // The same rule as for motion applies: only the exact string "true" is active.
            boolean active = eventInfo.get().getState().equals("true");
            // Each input token is judged against the last state seen on that same input.
            String inputToken = eventInfo.get().getSourceToken().orElse("unknown");
            // A token seen for the first time defaults to inactive, and a notification without a
            // token is tracked under "unknown". Example: input A reports true, input B reports
            // true, then A reports true again; this gives two events, one per input, and the
            // repeat on A is dropped.
            if (active != alarmStates.getOrDefault(inputToken, false)) {
                // State changed
                alarmStates.put(inputToken, active);
                // The device id fills both deviceId and sourceId, and alarmIndex is always 0, so
                // inputs are told apart only by alarmId.
                sendEvent(AlarmEvent.builder()
                    .eventTime(DateTime.now())
                    .active(active)
                    .deviceId(getContext().getDeviceId())
                    .sourceId(getContext().getDeviceId())
                    // Alarm id and index are simulated from the input token.
                    .alarmId(eventInfo.get().getSourceToken().orElse("unknown"))
                    .alarmIndex(0)
                    .build());
            }
        }
    }
}
