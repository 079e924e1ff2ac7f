/*
 * Turns OnCam GrandEye ONVIF notifications into motion and alarm events. getSubscriptionFilter
 * scans the device's topic set for VideoSource/MotionAlarm and Device/Trigger/DigitalInput and
 * joins the topics it finds into one ConcreteSet topic filter. onNotifications sends each message
 * to a handler chosen by its topic. No previous state is kept, so each handler sends an event for
 * every matching notification.
 */
package com.meldavik.camera.driver.onvif.eventing;

import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.MotionEvent;

import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;
import org.oasis_open.docs.wsn.b_2.FilterType;
import org.oasis_open.docs.wsn.b_2.NotificationMessageHolderType;
import org.oasis_open.docs.wsn.b_2.TopicExpressionType;
import org.oasis_open.docs.wsn.t_1.TopicSetType;
import org.w3c.dom.Element;

public class OnCamGrandEyeEventingStrategy extends VendorEventingStrategy {

    /**
     * These topics serve both as the notification topics to match and, with "//." appended, as the
     * filter expressions.
     */
    private static final String MOTION_TOPIC = "tns1:VideoSource/MotionAlarm";
    private static final String ALARM_TOPIC = "tns1:Device/Trigger/DigitalInput";

    public OnCamGrandEyeEventingStrategy(final EventingContext context) {
        super(context);
    }

    @Override
    Optional<FilterType> getSubscriptionFilter(final TopicSetType topicSet) {
        StringBuilder sb = new StringBuilder();
        // MotionAlarm must sit directly under VideoSource, while alarms need the full Device,
        // Trigger, DigitalInput chain; other root elements add nothing.
        for (Element topic : getTopicSetElements(topicSet)) {
            if (topic.getLocalName().equals("VideoSource")) {
                Optional<Element> match = searchForElementByLocalName(topic.getChildNodes(), "MotionAlarm");
                if (match.isPresent()) {
                    appendTopicExpression(sb, MOTION_TOPIC + "//.");
                }
            } else if (topic.getLocalName().equals("Device")) {
                Optional<Element> match = searchForElementByLocalName(topic.getChildNodes(), "Trigger");
                if (match.isPresent()) {
                    // The children of Trigger are searched for a DigitalInput topic.
                    if (searchForElementByLocalName(match.get().getChildNodes(), "DigitalInput").isPresent()) {
                        appendTopicExpression(sb, ALARM_TOPIC + "//.");
                    }
                }
            }
        }

        // When no topic was found, an empty Optional is returned rather than an empty filter;
        // otherwise all appended expressions share one TopicExpression.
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
            // Motion is tested first, and messages matching neither topic are ignored.
            if (matchesEventTopic(msg.getTopic(), MOTION_TOPIC)) {
                handleMotionEvent(msg);
            } else if (matchesEventTopic(msg.getTopic(), ALARM_TOPIC)) {
                handleDigitalInputEvent(msg);
            }
        });
    }

    private void handleMotionEvent(final NotificationMessageHolderType notificationMsg) {
        // The video source token is read from the Source item and the state from State; when
        // getEventInformation returns empty, the message is skipped.
        Optional<EventInformation> eventInfo = getEventInformation(notificationMsg, "Source", "State");
        if (eventInfo.isPresent()) {
            // Only the exact string "true" is active; "1" or any other value reads as inactive.
            boolean active = eventInfo.get().getState().equals("true");
            // The source id is derived from the video source token.
            String sourceId = getCameraDeviceIdFromVidoeSourceToken(eventInfo.get().getSourceToken());
            // An event is sent on every notification, so repeated states produce repeated events.
            // Example: true, true, false yields three events.
            sendEvent(MotionEvent.builder()
                    .eventTime(DateTime.now())
                    .active(active)
                    .deviceId(getContext().getDeviceId())
                    .sourceId(sourceId)
                    .build());
        }
    }

    private void handleDigitalInputEvent(final NotificationMessageHolderType notificationMsg) {
        Optional<EventInformation> eventInfo = getEventInformation(notificationMsg, "InputToken", "LogicalState");

        if (eventInfo.isPresent()) {
            // Only the exact string "true" is active, the same rule as for motion.
            boolean active = eventInfo.get().getState().equals("true");
            // alarmId is the input token, or "unknown" when it is absent; alarmIndex is always 0,
            // and the source id is the device id.
            sendEvent(AlarmEvent.builder()
                    .eventTime(DateTime.now())
                    .active(active)
                    .deviceId(getContext().getDeviceId())
                    .sourceId(getContext().getDeviceId())
                    .alarmId(eventInfo.get().getSourceToken().orElse("unknown"))
                    .alarmIndex(0)
                    .build());
        }
    }
}
