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

/******************************************************************************/
/** Event handling strategy designed specifically to handle Bosch eventing
 *  requirements.
 *
 */
public class BoschEventingStrategy extends VendorEventingStrategy {

    private static final String MOTION_TOPIC = "tns1:VideoSource/MotionAlarm";
    private static final String DIGITAL_INPUT_TOPIC = "tns1:Device/Trigger/DigitalInput";

    /**************************************************************************/
    /** Constructor
     *
     * @param context       Parent context reference
     */
    public BoschEventingStrategy(EventingContext context) {
        super(context);
    }

    /**************************************************************************/
    /** Gets the Subscription Filter based on capabilities reported from
     *  the Eventing service.
     *
     * @param topicSet      TopicSet reported by Eventing service
     * @return              Subscription Filter
     */
    @Override
    Optional<FilterType> getSubscriptionFilter(TopicSetType topicSet) {
        // Returns as soon as either supported topic is found. The filter then holds no topic
        // expression, so it does not narrow the topics received.
        List<Element> topics = getTopicSetElements(topicSet);
        for (Element topic : topics) {
            if (topic.getLocalName().equals("VideoSource")) {
                Optional<Element> match = searchForElementByLocalName(topic.getChildNodes(), "MotionAlarm");
                if (match.isPresent()) {
                    return Optional.of(new FilterType());
                }
            } else if (topic.getLocalName().equals("Device")) {
                // The children of Device are searched for Trigger.
                Optional<Element> trigger = searchForElementByLocalName(topic.getChildNodes(), "Trigger");
                if (trigger.isPresent()) {
                    Optional<Element> match = searchForElementByLocalName(trigger.get().getChildNodes(), "DigitalInput");
                    if (match.isPresent()) {
                        return Optional.of(new FilterType());
                    }
                }
            }
        }

        return Optional.empty();
    }

    /**************************************************************************/
    /** Handles notifications received from the vendor device.
     *
     * @param notifications      Event notifications reported by Eventing service
     */
    @Override
    public void onNotifications(List<NotificationMessageHolderType> notifications) {
        notifications.forEach(msg -> {
            if (matchesEventTopic(msg.getTopic(), MOTION_TOPIC)) {
                handleMotionEvent(msg);
            } else if (matchesEventTopic(msg.getTopic(), DIGITAL_INPUT_TOPIC)) {
                handleDigitalInputEvent(msg);
            }
        });
   }

    /**************************************************************************/
    /** Extracts motion event status information from the event message payload.
     *
     * @param notificationMsg       Event notification message
     */
    private void handleMotionEvent(NotificationMessageHolderType notificationMsg) {
        // Reads the Source and State items from the payload. The state must be exactly "true" to
        // count as active.
        Optional<EventInformation> eventInfo = getEventInformation(notificationMsg, "Source", "State");
        if (eventInfo.isPresent()) {
            boolean active = eventInfo.get().getState().equals("true");
            // The camera is resolved from the event's video source token. The device id stays the
            // context's own.
            String sourceId = getCameraDeviceIdFromVidoeSourceToken(eventInfo.get().getSourceToken());
            sendEvent(MotionEvent.builder()
                    .eventTime(DateTime.now())
                    .active(active)
                    .deviceId(getContext().getDeviceId())
                    .sourceId(sourceId)
                    .build());
        }
    }

    /**************************************************************************/
    /** Extracts digital input event status information from the event message
     *  payload.
     *
     * @param notificationMsg       Event notification message
     */
    private void handleDigitalInputEvent(NotificationMessageHolderType notificationMsg) {
        // Digital input events carry their token in InputToken and their state in LogicalState.
        Optional<EventInformation> eventInfo = getEventInformation(notificationMsg, "InputToken", "LogicalState");
        if (eventInfo.isPresent()) {
            boolean active = eventInfo.get().getState().equals("true");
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
