/*
 * Shared base for the per-vendor strategies used by the pull-point manager. Subclasses build the
 * topic filter and handle notifications; the helpers here do the work common to them. They read
 * topic sets, build ConcreteSet topic expressions, match a notification's topic, extract the Data
 * and Source SimpleItems of a tt:Message, map source tokens to camera ids and pass events to the
 * subscriber. Elements are matched by local name only, so any namespace prefix works.
 */
package com.meldavik.camera.driver.onvif.eventing;

import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.onvif.OnvifCameraDevice;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.oasis_open.docs.wsn.b_2.FilterType;
import org.oasis_open.docs.wsn.b_2.NotificationMessageHolderType;
import org.oasis_open.docs.wsn.b_2.TopicExpressionType;
import org.oasis_open.docs.wsn.t_1.TopicSetType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/******************************************************************************/
/** Base of the vendor specific eventing strategies. A strategy chooses the
 *  topics to subscribe to from the device's topic set, and turns the
 *  notifications pulled by the PullPointEventingManager into driver events.
 *
 */
public abstract class VendorEventingStrategy {

    private static final Logger LOG = LoggerFactory.getLogger(VendorEventingStrategy.class);

    /**
     * Local names of the tt:Message parts and attributes read from notifications.
     */
    private static final String TAG_MESSAGE = "Message";
    private static final String TAG_SOURCE = "Source";
    private static final String TAG_DATA = "Data";
    private static final String TAG_SIMPLE_ITEM = "SimpleItem";
    private static final String ATTR_NAME = "Name";
    private static final String ATTR_VALUE = "Value";

    private final EventingContext context;

    /**
     * When set, the subscription is renewed whenever it nears its termination time for as long as
     * the manager runs; otherwise a lapsing subscription is created anew.
     */
    protected boolean infiniteRenew;

    /**************************************************************************/
    /** Constructor
     *
     * @param context       Parent context reference
     */
    public VendorEventingStrategy(EventingContext context) {
        // The context supplies the cameras, the event receiver and the driver context used by the
        // helpers below.
        this.context = Objects.requireNonNull(context);
        // Subclasses that want endless renewal set this in their own constructor; the manager
        // reads the field directly.
        this.infiniteRenew = false;
    }

    public EventingContext getContext() {
        return context;
    }

    /**************************************************************************/
    /** Gets the Subscription Filter based on the topics reported by the
     *  Eventing service.
     *
     * @param topicSet      TopicSet reported by Eventing service
     * @return              Subscription Filter, empty when the device reports
     *                      none of the strategy's topics
     */
    abstract Optional<FilterType> getSubscriptionFilter(TopicSetType topicSet);

    /**************************************************************************/
    /** Handles notifications received from the eventing service.
     *
     * @param notifications     Notification messages received from Event service
     */
    public abstract void onNotifications(List<NotificationMessageHolderType> notifications);

    /**
     * The root topics of the set: its element children.
     */
    List<Element> getTopicSetElements(TopicSetType topicSet) {
        // A missing topic set yields an empty list rather than null.
        if (topicSet == null) {
            return List.of();
        }
        // Text and other non-element content of the set is skipped.
        return topicSet.getAny().stream()
                .filter(Element.class::isInstance)
                .map(Element.class::cast)
                .collect(Collectors.toList());
    }

    /**
     * The first element among the nodes with this local name, whatever its namespace.
     */
    Optional<Element> searchForElementByLocalName(NodeList nodes, String localName) {
        // Looks only at the nodes in the list, not at their descendants.
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && localName.equals(node.getLocalName())) {
                return Optional.of((Element) node);
            }
        }
        return Optional.empty();
    }

    /**
     * Adds one expression to a ConcreteSet topic expression, whose alternatives are joined by "|".
     */
    void appendTopicExpression(StringBuilder sb, String expression) {
        // For example, adding "a" to an empty builder gives "a", and then adding "b" gives "a|b".
        if (sb.length() > 0) {
            sb.append('|');
        }
        sb.append(expression);
    }

    /**
     * True when the notification's topic (its first content item) is this topic.
     */
    boolean matchesEventTopic(TopicExpressionType topic, String eventTopic) {
        // Compares the trimmed text exactly, so the prefix must be written as the device writes
        // it.
        return topic != null && !topic.getContent().isEmpty()
                && eventTopic.equals(topic.getContent().get(0).toString().trim());
    }

    /**
     * Reads a notification's tt:Message: the Value of the Data SimpleItem named dataItemName is the
     * state, the Value of the Source SimpleItem named sourceItemName the source token. Empty when
     * the message has no such Data item.
     */
    Optional<EventInformation> getEventInformation(NotificationMessageHolderType notificationMsg,
            String sourceItemName, String dataItemName) {
        // Empty when the message is missing or its content is not a Message element.
        NotificationMessageHolderType.Message msg = notificationMsg.getMessage();
        if (msg == null || !(msg.getAny() instanceof Element)
                || !TAG_MESSAGE.equals(((Element) msg.getAny()).getLocalName())) {
            return Optional.empty();
        }
        NodeList children = ((Element) msg.getAny()).getChildNodes();
        // Only a missing Data item rejects the notification; a missing Source item just leaves the
        // token empty.
        Optional<String> state = getSimpleItemValue(children, TAG_DATA, dataItemName);
        if (!state.isPresent()) {
            LOG.debug("Notification without a '{}' data item ignored", dataItemName);
            return Optional.empty();
        }
        // For example, a Data SimpleItem with Name "State" and Value "true" and a Source item with
        // Name "Source" and Value "vs1", read with those names, give state "true" and token "vs1".
        return Optional.of(new EventInformation(state.get(), getSimpleItemValue(children, TAG_SOURCE, sourceItemName)));
    }

    /**
     * Finds the first part element with this local name, then its first SimpleItem child with this
     * Name. An item without a Value attribute gives an empty string, as DOM getAttribute returns
     * for a missing attribute.
     */
    private Optional<String> getSimpleItemValue(NodeList messageChildren, String part, String itemName) {
        Optional<Element> partElm = searchForElementByLocalName(messageChildren, part);
        if (!partElm.isPresent()) {
            return Optional.empty();
        }
        NodeList items = partElm.get().getChildNodes();
        for (int i = 0; i < items.getLength(); i++) {
            Node node = items.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE && TAG_SIMPLE_ITEM.equals(node.getLocalName())
                    && itemName.equals(((Element) node).getAttribute(ATTR_NAME))) {
                return Optional.of(((Element) node).getAttribute(ATTR_VALUE));
            }
        }
        return Optional.empty();
    }

    /**
     * The id of the camera of this video source token; the first camera's when the token is
     * missing or names no camera.
     */
    String getCameraDeviceIdFromVidoeSourceToken(Optional<String> token) {
        // Assumes every camera in the context is an OnvifCameraDevice; its own token Optional is
        // compared whole against the given one.
        if (token.isPresent()) {
            for (CameraDevice camera : context.getCameras()) {
                if (((OnvifCameraDevice) camera).getSourceToken().equals(token)) {
                    return camera.getId();
                }
            }
        }
        // Requires at least one camera, since get(0) throws on an empty list.
        return context.getCameras().get(0).getId();
    }

    /**
     * The id of the camera whose profiles use this video source configuration; the first camera's
     * when the token is missing or names no camera.
     */
    String getCameraDeviceIdFromVideoSourceConfigToken(Optional<String> token) {
        // The first camera whose profiles use the configuration wins; like the method above, there
        // must be at least one camera.
        if (token.isPresent()) {
            for (CameraDevice camera : context.getCameras()) {
                if (((OnvifCameraDevice) camera).associatedWithSrcConfigToken(token.get())) {
                    return camera.getId();
                }
            }
        }
        return context.getCameras().get(0).getId();
    }

    /**
     * Hands the event to the subscriber.
     */
    void sendEvent(Event event) {
        // Logged even when no receiver is set.
        LOG.debug("Event '{}' from device '{}'", event, context.getDriverContext().getIpAddressAsStr());
        // With no receiver, the event is dropped.
        context.getEventReceiver().ifPresent(receiver -> receiver.newEvent(event));
    }
}
