/*
 * Turns Honeywell ONVIF notifications into motion and alarm events. getSubscriptionFilter only
 * checks whether the device's topic set offers the motion-alarm or digital-input topic.
 * onNotifications sends each message to a handler chosen by its topic. The handlers keep no state,
 * so every matching notification produces an event, even when it repeats the previous state.
 */
package com.meldavik.camera.driver.onvif.eventing;

import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.MotionEvent;

import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;
import org.oasis_open.docs.wsn.b_2.FilterType;
import org.oasis_open.docs.wsn.b_2.NotificationMessageHolderType;
import org.oasis_open.docs.wsn.t_1.TopicSetType;
import org.w3c.dom.Element;

/**
 * Handles Honeywell ONVIF motion and digital input event detection.
 *
 */
public class HoneywellEventingStrategy extends VendorEventingStrategy {

    /**
     * These topics are used only to match incoming notifications; the filter built below carries
     * no topic expression.
     */
    private static final String MOTION_TOPIC = "tns1:VideoSource/MotionAlarm";
    private static final String DIGITAL_INPUT_TOPIC = "tns1:Device/Trigger/DigitalInput";

    public HoneywellEventingStrategy(final EventingContext context) {
        super(context);
        // Keep renewing the subscription indefinitely.
        infiniteRenew = true;
    }

    @Override
    Optional<FilterType> getSubscriptionFilter(final TopicSetType topicSet) {
        // The search stops at the first root element that holds either topic and returns a
        // FilterType with nothing added, so the result is the same whichever topic was found; an
        // empty Optional means neither was found.
        for (Element topic : getTopicSetElements(topicSet)) {
            if (topic.getLocalName().equals("VideoSource")) {
                Optional<Element> match = searchForElementByLocalName(topic.getChildNodes(), "MotionAlarm");
                if (match.isPresent()) {
                    return Optional.of(new FilterType());
                }
            } else if (topic.getLocalName().equals("Device")) {
                Optional<Element> match = searchForElementByLocalName(topic.getChildNodes(), "Trigger");
                if (match.isPresent()) {
                    match = searchForElementByLocalName(match.get().getChildNodes(), "DigitalInput");
                    if (match.isPresent()) {
                        return Optional.of(new FilterType());
                    }
                }
            }
        }

        return Optional.empty();
    }

    @Override
    public void onNotifications(final List<NotificationMessageHolderType> notifications) {

        notifications.forEach(msg -> {
            // Motion is tested first, and messages matching neither topic are ignored.
            if (matchesEventTopic(msg.getTopic(), MOTION_TOPIC)) {
                handleMotionEvent(msg);
            } else if (matchesEventTopic(msg.getTopic(), DIGITAL_INPUT_TOPIC)) {
                handleDigitalInputEvent(msg);
            }
        });
    }

    private void handleMotionEvent(final NotificationMessageHolderType notificationMsg) {
        // The source token comes from VideoSourceToken and the state from State; when
        // getEventInformation returns empty, the message is skipped.
        Optional<EventInformation> eventInfo = getEventInformation(notificationMsg, "VideoSourceToken", "State");
        if (eventInfo.isPresent()) {
            String state = eventInfo.get().getState();
            // Both "true" and "1" count as active; any other value, such as "false" or "0",
            // reports inactive.
            boolean active = state.equals("true") || state.equals("1");
            // The token is passed as the Optional returned, so handling a missing token is left to
            // getCameraDeviceIdFromVidoeSourceToken.
            String sourceId = getCameraDeviceIdFromVidoeSourceToken(eventInfo.get().getSourceToken());
            // An event is sent on every notification. Example: states true, true, false give three
            // events, two active and one inactive.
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
            String state = eventInfo.get().getState();
            // This follows the same rule as motion: "true" or "1" is active.
            boolean active = state.equals("true") || state.equals("1");
            // The device id is used as both device and source, alarmIndex is 0, and alarmId is the
            // input token, or "unknown" when the token is absent.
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
