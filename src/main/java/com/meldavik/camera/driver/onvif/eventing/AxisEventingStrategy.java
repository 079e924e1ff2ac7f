/*
 * Subscribes to Axis device notifications and turns motion detection and digital I/O port changes
 * into driver MotionEvent and AlarmEvent objects. getSubscriptionFilter scans the topic set
 * reported by the eventing service. It builds a ConcreteSet topic filter covering only the
 * VideoAnalytics and Device branches that contain MotionDetection or IO; if neither is found, no
 * filter is produced. onNotifications dispatches each incoming message by its exact topic string
 * to one of two handlers. The handlers read name/value items from the payload and pass the
 * resulting event to the inherited sendEvent. Messages with other topics, an empty topic or an
 * unexpected payload root are dropped without logging.
 */
package com.meldavik.camera.driver.onvif.eventing;

import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.MotionEvent;

import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;
import org.oasis_open.docs.wsn.b_2.FilterType;
import org.oasis_open.docs.wsn.b_2.NotificationMessageHolderType;
import org.oasis_open.docs.wsn.b_2.TopicExpressionType;
import org.oasis_open.docs.wsn.t_1.TopicSetType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/******************************************************************************/
/** Event handling strategy designed specifically to handle Axis eventing
 *  requirements.
 *
 */
public class AxisEventingStrategy extends VendorEventingStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(AxisEventingStrategy.class);

    /**************************************************************************/
    /** Constructor
     *
     * @param context       Parent context reference
     */
    public AxisEventingStrategy(EventingContext context) {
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
        List<Element> topics = getTopicSetElements(topicSet);
        // Collects one topic expression per supported branch; its length decides below whether any
        // filter is returned.
        StringBuilder sb = new StringBuilder();
        for (Element topic : topics) {
            if (topic.getLocalName().equals("VideoAnalytics")) {
                Optional<Element> match = searchForElementByLocalName(topic.getChildNodes(), "MotionDetection");
                if (match.isPresent()) {
                    // Requests the whole VideoAnalytics subtree once MotionDetection is found
                    // beneath it, although onNotifications later acts only on the MotionDetection
                    // topic.
                    appendTopicExpression(sb, "tns1:VideoAnalytics//.");
                }
            } else if (topic.getLocalName().equals("Device")) {
                Optional<Element> match = searchForElementByLocalName(topic.getChildNodes(), "IO");
                if (match.isPresent()) {
                    // Likewise requests the whole Device subtree when an IO child exists, while
                    // only the IO/Port topic is handled later.
                    appendTopicExpression(sb, "tns1:Device//.");
                }
            }
        }

        // For example, a topic set with VideoAnalytics/MotionDetection but no Device/IO yields a
        // filter holding just the VideoAnalytics expression. A set with neither leaves the builder
        // empty, and Optional.empty() is returned.
        if (sb.length() > 0) {
            FilterType filter = new FilterType();
            TopicExpressionType expr = new TopicExpressionType();
            // All collected expressions go into a single TopicExpression as one string, in the
            // ConcreteSet dialect.
            expr.setDialect("http://www.onvif.org/ver10/tev/topicExpression/ConcreteSet");
            expr.getContent().add(sb.toString());
            filter.getAny().add(expr);
            return Optional.of(filter);
        }

        return Optional.empty();
    }

    /**************************************************************************/
    /** Handles notifications received from the eventing service.  The
     *  vendor specific strategy classes are responsible for reformatting
     *  these messages and generating the associated driver event.
     *
     * @param notifications     Notification messages received from Event service
     */
    @Override
    public void onNotifications(List<NotificationMessageHolderType> notifications) {
        notifications.forEach(msg -> {
            TopicExpressionType topic = msg.getTopic();
            // Only the first content item of the topic is compared, and it must equal the full
            // topic string exactly, namespace prefixes included.
            if(topic != null && !topic.getContent().isEmpty()) {
                String value = topic.getContent().get(0).toString();
                if (value.equals("tns1:VideoAnalytics/tnsaxis:MotionDetection")) {
                    handleMotionEvent(msg);
                } else if (value.equals("tns1:Device/tnsaxis:IO/Port")) {
                    handleDigitalInputEvent(msg);
                }
            }
        });
   }

    /**************************************************************************/
    /** Extracts motion event status information from the event message payload.
     *
     * @param notificationMsg       Event notification message
     */
    private void handleMotionEvent(NotificationMessageHolderType notificationMsg) {
        NotificationMessageHolderType.Message msg = notificationMsg.getMessage();
        if (msg != null && msg.getAny() != null) {
            // The payload is treated as a DOM Element, and only roots named Message are processed;
            // other payloads are skipped.
            Element rootElm = (Element) msg.getAny();
            if (rootElm.getLocalName().equals("Message")) {
                Optional<Element> match = searchForElementByLocalName(rootElm.getChildNodes(), "Data");
                if (match.isPresent()) {
                    // Only the first child of Data is read, as a SimpleItem with Name and Value
                    // attributes; for motion, Value 1 means active and any other value means
                    // inactive.
                    Element simpleItem = (Element) match.get().getFirstChild();
                    if (simpleItem.getAttribute("Name").equals("motion")) {
                        boolean motionActive = simpleItem.getAttribute("Value").equals("1");
                        // The event is always attributed to the first camera in the context;
                        // EventingContext.build requires at least one camera, so the list is never
                        // empty here.
                        String sourceId = getContext().getCameras().get(0).getId();
                        sendEvent(MotionEvent.builder()
                                .eventTime(DateTime.now())
                                .deviceId(getContext().getDeviceId())
                                .sourceId(sourceId)
                                .active(motionActive)
                                .build());
                    }
                }
            }
        }
    }

    /**************************************************************************/
    /** Extracts digital input event status information from the event message
     *  payload.
     *
     * @param notificationMsg       Event notification message
     */
    private void handleDigitalInputEvent(NotificationMessageHolderType notificationMsg) {
        // Stays empty when the Source item is missing or not named port, in which case the alarm
        // is sent with an empty alarm id.
        String port = "";

        NotificationMessageHolderType.Message msg = notificationMsg.getMessage();
        if (msg != null && msg.getAny() != null) {
            Element rootElm = (Element) msg.getAny();
            if (rootElm.getLocalName().equals("Message")) {
                // Source identifies the I/O port, and the Data item read below carries its state.
                Optional<Element> match = searchForElementByLocalName(rootElm.getChildNodes(), "Source");
                if (match.isPresent()) {
                    Element simpleItem = (Element) match.get().getFirstChild();
                    String name = simpleItem.getAttribute("Name");
                    if (name.equals("port")) {
                        port = simpleItem.getAttribute("Value");
                        // Events for port "-1" are ignored.
                        if (port.equals("-1")) {
                            return;
                        }
                    }
                }

                match = searchForElementByLocalName(rootElm.getChildNodes(), "Data");
                if (match.isPresent()) {
                    Element simpleItem = (Element) match.get().getFirstChild();
                    // A state Value of 1 maps to active. The alarm uses the device id as both
                    // device and source, with a fixed index of 0.
                    if (simpleItem.getAttribute("Name").equals("state")) {
                        boolean active = simpleItem.getAttribute("Value").equals("1");
                        sendEvent(AlarmEvent.builder()
                                .eventTime(DateTime.now())
                                .active(active)
                                .deviceId(getContext().getDeviceId())
                                .sourceId(getContext().getDeviceId())
                                .alarmId(port)
                                .alarmIndex(0)
                                .build());
                    }
                }
            }
        }
    }
}
