/*
 * Runs pull-point eventing for one device. It discovers which known event topics the device
 * advertises, subscribes with a filter for them, and then pulls notifications one at a time. It
 * renews the subscription as its end nears and resubscribes after repeated failures. runWithCatch
 * drives a state loop in which each do* method does one step and returns the next state, and those
 * steps share the subscription reference, timeouts and error counters held in fields. Each
 * notification is matched to a discovered topic, its tt:Source and tt:Data SimpleItem values are
 * read, and it becomes an alarm, motion or analytic event handed to the context's event receiver.
 */
package com.meldavik.camera.driver.onvif.eventing;

import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.AnalyticEvent;
import com.meldavik.camera.driver.api.event.MotionEvent;
import com.meldavik.camera.driver.onvif.OnvifCameraDevice;
import com.meldavik.camera.driver.util.ws.DurationUtil;
import com.meldavik.camera.driver.util.ws.WsEndpointReference;
import com.meldavik.vms.soap.Soap12FaultException;
import com.meldavik.vms.soap.SoapUnauthorizedException;
import com.meldavik.vms.util.debug.LazyString;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

import org.joda.time.DateTime;
import org.oasis_open.docs.wsn.b_2.FilterType;
import org.oasis_open.docs.wsn.b_2.NotificationMessageHolderType;
import org.oasis_open.docs.wsn.b_2.Renew;
import org.oasis_open.docs.wsn.b_2.RenewResponse;
import org.oasis_open.docs.wsn.b_2.TopicExpressionType;
import org.oasis_open.docs.wsn.b_2.Unsubscribe;
import org.oasis_open.docs.wsn.b_2.UnsubscribeResponse;
import org.oasis_open.docs.wsrf.r_2.ResourceUnknownFaultType;
import org.onvif.ver10.events.wsdl.CreatePullPointSubscription;
import org.onvif.ver10.events.wsdl.CreatePullPointSubscriptionResponse;
import org.onvif.ver10.events.wsdl.GetEventProperties;
import org.onvif.ver10.events.wsdl.GetEventPropertiesResponse;
import org.onvif.ver10.events.wsdl.PullMessages;
import org.onvif.ver10.events.wsdl.PullMessagesFaultResponse;
import org.onvif.ver10.events.wsdl.PullMessagesResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3._2003._05.soap_envelope.Detail;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An instance holds per-run state; runWithCatch only starts a run when the state is TERMINATE, so
 * a second call while a run is active is ignored.
 */
public class PullPointStateMachine implements RunnableWithCatch {
    private static final Logger LOG = LoggerFactory.getLogger(PullPointStateMachine.class);
    /**
     * Failed pulls are tolerated up to this count; the next failure after it makes the machine
     * unsubscribe and subscribe again.
     */
    private static final int MAX_PULL_ERROR_COUNT = 4;
    /**
     * Upper bound for pullTimeoutMsec. The Timeout sent inside PullMessages is four fifths of the
     * pull timeout, so 60000 msec at this bound, which is less than the call timeout passed to
     * execute.
     */
    private static final long MAX_PULL_TIMEOUT_MSEC = 75000;

    /**
     * Message descriptions and notification payload elements are only recognised in this
     * namespace.
     */
    private static final String NS_TT = "http://www.onvif.org/ver10/schema";
    /**
     * Dialect used when all topics are joined with '|' into one expression.
     */
    private static final String NS_CONCRETE_SET = "http://www.onvif.org/ver10/tev/topicExpression/ConcreteSet";
    /**
     * Dialect used when each topic gets its own expression.
     */
    private static final String NS_CONCRETE = "http://docs.oasis-open.org/wsn/t-1/TopicExpression/Concrete";

    /**
     * SOAP action strings passed to execute, one for each request type.
     */
    private static final String ACTION_GET_EVENTS = "http://www.onvif.org/ver10/events/wsdl/EventPortType/GetEventPropertiesRequest";
    private static final String ACTION_SUBSCRIBE = "http://www.onvif.org/ver10/events/wsdl/EventPortType/CreatePullPointSubscriptionRequest";
    private static final String ACTION_PULL = "http://www.onvif.org/ver10/events/wsdl/PullPointSubscription/PullMessagesRequest";
    private static final String ACTION_RENEW = "http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/RenewRequest";
    private static final String ACTION_UNSUBSCRIBE = "http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/UnsubscribeRequest";

    private static final String TAG_MESSAGE = "Message";
    private static final String TAG_MESSAGE_DESCRIPTION = "MessageDescription";
    private static final String TAG_SIMPLE_ITEM_DESCRIPTION = "SimpleItemDescription";
    private static final String TAG_SIMPLE_ITEM = "SimpleItem";
    private static final String TAG_SOURCE = "Source";
    private static final String TAG_DATA = "Data";
    private static final String ATTR_NAME = "Name";
    private static final String ATTR_VALUE = "Value";
    private static final String ATTR_UTC_TIME = "UtcTime";

    /**
     * Sticky: once set it is never reset, so a later run on the same instance ends at its first
     * interruption check.
     */
    protected volatile boolean interrupted;

    private final EventingContext context;

    /**
     * TERMINATE both before a run starts and after it ends; runWithCatch checks this to reject
     * re-entry.
     */
    private EventState state;

    /**
     * Built once; doDiscover sets its topic filter, and every subscribe attempt, including retries
     * and resubscribes, sends this same request.
     */
    protected CreatePullPointSubscription subscribeRequest;
    /**
     * Endpoint returned by the device, addressed by pull, renew and unsubscribe; clear sets it to
     * null.
     */
    protected WsEndpointReference subscriptionReference;
    /**
     * Wait before the next subscribe attempt. 0 means no wait; incrementSubscribeRetry grows it on
     * failure and a successful subscribe resets it to 0.
     */
    protected int subscribeRetryMsec;
    /**
     * Subscription lifetime as the gap between the device's current and termination times; it is
     * sent back in Renew and sets the renew threshold.
     */
    protected long subscriptionTimeoutMsec;
    /**
     * Only ever lowered by setPullTimeout, so the smallest limit seen stays in effect across
     * resubscribes.
     */
    protected int pullTimeoutMsec;
    /**
     * Failed pulls since the last clear or since the threshold last tripped; a successful pull
     * leaves it unchanged.
     */
    protected int pullErrorCount;
    /**
     * One request reused for every pull; it asks for at most one message and carries the wait time
     * the device may hold the call open.
     */
    protected PullMessages pullMessagesParam;

    private final Unsubscribe unsubscribeRequest = new Unsubscribe();

    /**
     * Discovered topics keyed by their QName path, so a notification's parsed topic path looks
     * them up directly. This map is never cleared, so a later run adds to it.
     */
    private final Map<List<QName>, Topic> topics = new HashMap<>();

    /**
     * TERMINATE is the only state that ends the loop; each other state maps to one do* method.
     */
    protected enum EventState {
        DISCOVER, SUBSCRIBE, PULL, RENEW, UNSUBSCRIBE, TERMINATE
    }

    /**
     * Starts in TERMINATE so the first runWithCatch call is accepted.
     */
    PullPointStateMachine(EventingContext context) {
        this.interrupted = false;
        this.context = context;
        this.subscribeRetryMsec = 0;
        this.pullTimeoutMsec = (int) MAX_PULL_TIMEOUT_MSEC;
        this.subscribeRequest = new CreatePullPointSubscription();
        this.pullMessagesParam = new PullMessages();
        this.state = EventState.TERMINATE;

        clear();

        // Each pull returns at most one notification.
        this.pullMessagesParam.setMessageLimit(1);

        // Must run after pullTimeoutMsec is set: it writes the initial 60000 msec wait (4/5 of
        // 75000) into the pull request.
        setPullMessagesRequestTimeout();
    }

    private void clear() {
        this.subscriptionReference = null;
        this.subscriptionTimeoutMsec = 0;
        this.pullErrorCount = 0;
    }

    /**
     * Thread.interrupted clears the thread's flag, so the result is OR-ed into the sticky field to
     * keep it; the log line is written only the first time the flag is seen.
     */
    private synchronized boolean isInterrupted() {
        if (!this.interrupted) {
            this.interrupted |= Thread.interrupted();
            if (this.interrupted) {
                LOG.info("Event handling for device '{}' was interrupted",
                        this.context.getDriverContext().getIpAddressAsStr());
            }
        }
        return this.interrupted;
    }

    @Override
    public void runWithCatch() {
        // Guards against re-entry while a run is active.
        if (this.state != EventState.TERMINATE) {
            LOG.warn("Device {}: Ignoring call to EventStateMachine.run() while running",
                    this.context.getDriverContext().getIpAddressAsStr());
            return;
        }

        this.state = EventState.DISCOVER;
        // Each step's return value picks the next step; a step returns TERMINATE to end the run.
        while (this.state != EventState.TERMINATE) {
            switch (this.state) {
                case DISCOVER:
                    this.state = doDiscover();
                    break;

                case SUBSCRIBE:
                    this.state = doSubscribe();
                    break;

                case PULL:
                    this.state = doPull();
                    break;

                case RENEW:
                    this.state = doRenew();
                    break;

                case UNSUBSCRIBE:
                    this.state = doUnsubscribe();
                    break;

                // Any state without a handler ends the loop.
                case TERMINATE:
                default:
                    this.state = EventState.TERMINATE;
            }
        }
    }

    /**
     * Any failure of the event-properties request ends eventing for this run, with no retry.
     */
    protected EventState doDiscover() {
        if (isInterrupted()) {
            return EventState.TERMINATE;
        }

        GetEventPropertiesResponse res;
        try {
            res = (GetEventPropertiesResponse) this.context.getEventingService().execute(new GetEventProperties(),
                    ACTION_GET_EVENTS, GetEventPropertiesResponse.class);
        } catch (Exception e) {
            LOG.warn("Unable to subscribe for events for device '{}', eventing disabled",
                    this.context.getDriverContext().getIpAddressAsStr());
            return EventState.TERMINATE;
        }

        Map<TopicConfig, Topic> deviceTopics = new HashMap<>();
        // Each top-level node of the topic set starts a walk with an empty path; the walk skips
        // non-element nodes.
        res.getTopicSet().getAny().stream()
                .forEach(any -> recursivelyParseTopicNode(deviceTopics, (Node) any, Optional.empty()));

        // Keeps only the first matching config of each type, in the iteration order of
        // getKnownTopics values. For example, if two motion configs are both advertised, only the
        // first one reached is subscribed.
        Set<TopicConfig.Type> found = new HashSet<>();
        for (TopicConfig topicConfig : this.context.getKnownTopics().values()) {
            Topic topic;
            TopicConfig.Type type = topicConfig.getType();
            if (!found.contains(type) && ((topic = deviceTopics.get(topicConfig)) != null)) {
                this.topics.put(topicConfig.getQNameList(), topic);
                found.add(type);
                LOG.info("Found event topic {} for device {}", topicConfig.toCanonical(),
                        this.context.getDriverContext().getIpAddressAsStr());
            }
        }

        // No known topic matched, so there is nothing to subscribe to.
        if (this.topics.isEmpty()) {
            LOG.warn("Unable to parse events for device '{}', eventing disabled",
                    this.context.getDriverContext().getIpAddressAsStr());
            return EventState.TERMINATE;
        }

        // Collects the prefix-to-namespace pairs needed to resolve the prefixes inside the
        // canonical topic strings.
        Map<String, String> nsMap = new HashMap<>();
        List<String> topicStrings = new ArrayList<>();
        for (Topic topic : this.topics.values()) {
            TopicConfig topicConfig = topic.getTopicConfig();
            topicStrings.add(topicConfig.toCanonical());
            topicConfig.addCanonicalNamespaces(nsMap);
        }

        FilterType filter = new FilterType();
        // When the namespaces include this one specific topic namespace, each topic gets its own
        // Concrete expression; otherwise all topics go in one ConcreteSet expression, for example
        // "a|b".
        if (nsMap.containsValue("http://www.samsungcctv.com/2011/event/topics")) {
            topicStrings.stream()
                    .forEach(topic -> filter.getAny().add(createTopicExpression(NS_CONCRETE, topic, nsMap)));
        } else {
            filter.getAny().add(createTopicExpression(NS_CONCRETE_SET, String.join("|", topicStrings), nsMap));
        }
        this.subscribeRequest.setFilter(filter);

        return EventState.SUBSCRIBE;
    }

    protected EventState doSubscribe() {
        if (isInterrupted()) {
            return EventState.TERMINATE;
        }

        // An interrupt during the backoff sleep ends the run directly, since no subscription
        // exists yet to release.
        if (this.subscribeRetryMsec > 0) {
            try {
                Thread.sleep(this.subscribeRetryMsec);
            } catch (InterruptedException e) {
                return EventState.TERMINATE;
            }
        }

        CreatePullPointSubscriptionResponse res;
        try {
            res = (CreatePullPointSubscriptionResponse) this.context.getEventingService().execute(this.subscribeRequest,
                    ACTION_SUBSCRIBE, CreatePullPointSubscriptionResponse.class);
        } catch (Soap12FaultException e) {
            LOG.warn("Unable to subscribe to events for device '{}' ({}), retrying",
                    this.context.getDriverContext().getIpAddressAsStr(), e.getFault().toString());
            incrementSubscribeRetry();
            return EventState.SUBSCRIBE;
        } catch (SoapUnauthorizedException e) {
            LOG.error("Improper credentials for device '{}', eventing disabled",
                    this.context.getDriverContext().getIpAddressAsStr());
            return EventState.TERMINATE;
        } catch (Exception e) {
            LOG.warn("Unable to subscribe to events for device '{}' ({}), retrying",
                    this.context.getDriverContext().getIpAddressAsStr(), e.getMessage());
            incrementSubscribeRetry();
            return EventState.SUBSCRIBE;
        }

        this.subscriptionReference = WsEndpointReference.from(res.getSubscriptionReference());

        // A reference without an address URI cannot be pulled from, so it counts as a failed
        // subscribe, and clear drops the reference.
        Optional<String> uri = Optional.ofNullable(this.subscriptionReference).map(ref -> ref.getAddress())
                .map(addr -> addr.getUri());

        if (!uri.isPresent()) {
            LOG.warn("Unable to get event subscription reference for device '{}', retrying",
                    this.context.getDriverContext().getIpAddressAsStr());
            incrementSubscribeRetry();
            clear();
            return EventState.SUBSCRIBE;
        }

        // Derives the subscription lifetime from the device's own times and may shorten the pull
        // timeout.
        setTimeouts(res.getCurrentTime(), res.getTerminationTime());
        this.subscribeRetryMsec = 0;

        return EventState.PULL;
    }

    protected EventState doPull() {
        if (isInterrupted()) {
            // Interrupted while subscribed, so the next step unsubscribes before the run ends.
            return EventState.UNSUBSCRIBE;
        }

        PullMessagesResponse res;
        // Passed to execute and read later by parseTopic, keyed by the topic expression, to
        // resolve prefixes in the topic text.
        Map<Object, NamespaceContext> nsMap = new HashMap<>();
        try {
            res = (PullMessagesResponse) this.context.getEventingService().execute(this.pullMessagesParam, ACTION_PULL,
                    this.subscriptionReference, PullMessagesResponse.class, this.pullTimeoutMsec, nsMap);

        } catch (Soap12FaultException e) {
            // A missing detail is treated as an empty list, so the fault falls through to error
            // counting.
            List<Object> detail = Optional.ofNullable(e.getFault().getDetail()).orElse(new Detail()).getAny();

            for (Object obj : detail) {
                if (obj instanceof PullMessagesFaultResponse) {
                    // If the device reports a max timeout that lowers the pull timeout, the
                    // subscription is renewed by unsubscribing and subscribing again. If the pull
                    // timeout is unchanged, the loop goes on and the fault is counted as an error.
                    if (adjustTimeoutIfNecessary((PullMessagesFaultResponse) obj)) {
                        return EventState.UNSUBSCRIBE;
                    }
                } else if (obj instanceof ResourceUnknownFaultType) {
                    LOG.warn("Unexpected subscription termination for device {}",
                            this.context.getDriverContext().getIpAddressAsStr());
                    clear();
                    return EventState.SUBSCRIBE;
                }
            }

            return incrementPullErrorCount(e.getFault().toString());
        } catch (Throwable cause) {
            return incrementPullErrorCount(cause.getMessage());
        }

        List<NotificationMessageHolderType> notifications = res.getNotificationMessage();
        if (notifications != null && !notifications.isEmpty()) {
            notifications.forEach(msg -> {
                Optional<Topic> topic = parseTopic(msg, nsMap);
                if (topic.isPresent()) {
                    LOG.debug("Got event topic \"{}\" from {}",
                            LazyString.of(topic.get().getTopicConfig()::toCanonical),
                            this.context.getDriverContext().getIpAddressAsStr());
                    // handleEvent ignores payloads that are not a tt:Message element.
                    handleEvent(msg.getMessage().getAny(), topic.get());
                }
            });
        } else {
            LOG.debug("Pull messages call returned with empty messages for device '{}'",
                    this.context.getDriverContext().getIpAddressAsStr());
        }

        // The renew decision uses the current and termination times from this response.
        return renewIfNecessary(res.getCurrentTime(), res.getTerminationTime());
    }

    /**
     * Asks to extend by the same lifetime as before. If no Duration can be built, Renew goes
     * without a termination time. The call has a 1000 msec timeout, and any failure leads to
     * unsubscribe and resubscribe.
     */
    protected EventState doRenew() {
        if (isInterrupted()) {
            return EventState.UNSUBSCRIBE;
        }

        Renew renewRequest = new Renew();
        Optional<Duration> duration = DurationUtil.tryCreateNewDuration(this.subscriptionTimeoutMsec,
                TimeUnit.MILLISECONDS);
        RenewResponse res;

        if (duration.isPresent()) {
            renewRequest.setTerminationTime(duration.get().toString());
        }

        try {
            res = (RenewResponse) this.context.getEventingService().execute(renewRequest, ACTION_RENEW,
                    this.subscriptionReference, RenewResponse.class, 1000, null);
        } catch (Exception e) {
            LOG.warn("Unable to renew pull-point subscription for device '{}', reason: {}",
                    this.context.getDriverContext().getIpAddressAsStr(), e.getMessage());
            return EventState.UNSUBSCRIBE;
        }

        // The renewed times may shrink the pull timeout but never grow it.
        setTimeouts(res.getCurrentTime(), res.getTerminationTime());

        return EventState.PULL;
    }

    /**
     * After unsubscribing, the next subscribe reuses the existing filter; topics are not
     * discovered again.
     */
    protected EventState doUnsubscribe() {
        try {
            this.context.getEventingService().execute(this.unsubscribeRequest, ACTION_UNSUBSCRIBE,
                    this.subscriptionReference, UnsubscribeResponse.class, 1000, null);
        } catch (Exception e) {
            // A failed unsubscribe is only logged.
            LOG.info("Unable to unsubcribe from events for device '{}', reason: {}",
                    this.context.getDriverContext().getIpAddressAsStr(), e.getMessage());
        }

        // Checked after the unsubscribe so an interrupted pull or renew still releases the
        // subscription before the run ends.
        if (isInterrupted()) {
            return EventState.TERMINATE;
        }

        clear();
        return EventState.SUBSCRIBE;
    }

    /**
     * Builds the QName path from the topic-set root down to each element. Each level copies the
     * parent path, so sibling branches do not share one list. For example, A > B >
     * tt:MessageDescription gives a topic with path [A, B].
     */
    private void recursivelyParseTopicNode(Map<TopicConfig, Topic> deviceTopics, Node node,
            Optional<List<QName>> path) {
        String localName = node.getLocalName();
        if (node.getNodeType() != Node.ELEMENT_NODE || localName == null) {
            return;
        }

        // A null prefix is replaced with "" because the QName constructor rejects a null prefix.
        String namespace = Optional.ofNullable(node.getNamespaceURI()).orElse("");
        String prefix = Optional.ofNullable(node.getPrefix()).orElse("");
        QName qname = new QName(namespace, localName, prefix);

        List<QName> mutablePath = new ArrayList<>();
        if (path.isPresent()) {
            mutablePath.addAll(path.get());
        }
        mutablePath.add(qname);

        NodeList childNodes = node.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            // Reuses the parameter variable for the current child.
            node = childNodes.item(i);

            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }

            if (NS_TT.equals(node.getNamespaceURI()) && TAG_MESSAGE_DESCRIPTION.equals(node.getLocalName())) {
                Optional<Topic> topic = parseVariablesFromMessageDescription(node.getChildNodes(), mutablePath);
                if (topic.isPresent()) {
                    deviceTopics.put(topic.get().getTopicConfig(), topic.get());
                }
            } else {
                recursivelyParseTopicNode(deviceTopics, node, Optional.of(mutablePath));
            }
        }
    }

    /**
     * Returns a topic only if the path belongs to a known topic config and the description holds
     * both a Source SimpleItemDescription with an acceptable Name and any Data
     * SimpleItemDescription. The first acceptable source name wins.
     */
    private Optional<Topic> parseVariablesFromMessageDescription(NodeList childNodes, List<QName> path) {
        TopicConfig topicConfig = this.context.getKnownTopics().get(path);
        if (topicConfig == null) {
            return Optional.empty();
        }

        String sourceName = null;
        boolean hasDataName = false;

        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);

            // Visits the tt children such as Source and Data; the others fall to the switch's
            // default case.
            if (node.getNodeType() != Node.ELEMENT_NODE || !NS_TT.equals(node.getNamespaceURI())) {
                continue;
            }

            NodeList grandChildNodes = node.getChildNodes();
            for (int j = 0; j < grandChildNodes.getLength(); j++) {
                Node grandChildNode = grandChildNodes.item(j);

                if (grandChildNode.getNodeType() == Node.ELEMENT_NODE
                        && NS_TT.equals(grandChildNode.getNamespaceURI())
                        && TAG_SIMPLE_ITEM_DESCRIPTION.equals(grandChildNode.getLocalName())
                        && ((Element) grandChildNode).hasAttribute(ATTR_NAME)) {

                    String valueOfNameAttribute = ((Element) grandChildNode).getAttribute(ATTR_NAME);
                    switch (node.getLocalName()) {
                        case TAG_SOURCE:
                            if ((sourceName == null)
                                    && isConfiguredSourceName(topicConfig, valueOfNameAttribute)) {
                                sourceName = valueOfNameAttribute;
                            }
                            break;
                        case TAG_DATA:
                            hasDataName = true;
                            break;
                        default:
                            break;
                    }

                }

                // Checked after each grandchild, so the result is returned as soon as both parts
                // have been seen.
                if ((sourceName != null) && hasDataName) {
                    return Optional.of(new Topic(topicConfig, sourceName));
                }
            }
        }

        return Optional.empty();
    }

    /**
     * A config without source names accepts any name.
     */
    private boolean isConfiguredSourceName(TopicConfig topicConfig, String valueOfNameAttribute) {
        return !topicConfig.getSourceNames().isPresent()
                || topicConfig.getSourceNames().get().contains(valueOfNameAttribute);
    }

    /**
     * First failure waits 15000 msec, then the wait doubles while the doubled value stays under
     * 1000000: 15000, 30000, and so on up to 960000, where it stays because 1920000 is refused.
     */
    private void incrementSubscribeRetry() {
        if (this.subscribeRetryMsec > 0) {
            int newRetry = this.subscribeRetryMsec * 2;
            if (newRetry < 1000000) {
                this.subscribeRetryMsec = newRetry;
            }
        } else {
            this.subscribeRetryMsec = 15000;
        }
    }

    /**
     * Adds the namespaces as xmlns:prefix attributes so the device can resolve the prefixes inside
     * the expression text.
     */
    private TopicExpressionType createTopicExpression(String dialect, String expression,
            Map<String, String> nsMap) {

        TopicExpressionType expr = new TopicExpressionType();
        expr.setDialect(dialect);
        expr.getContent().add(expression);

        Map<QName, String> attrs = expr.getOtherAttributes();
        nsMap.entrySet().stream()
                .forEach(ns -> attrs.put(new QName("xmlns:" + ns.getKey()), ns.getValue()));

        return expr;
    }

    /**
     * Both times come from the device, so the local clock's offset does not matter; a missing time
     * or a past termination gives 0.
     */
    private long timeDiffMsec(XMLGregorianCalendar now, XMLGregorianCalendar then) {
        long ret = 0;

        if ((now != null) && (then != null)) {
            ret = Math.max(0,
                    then.toGregorianCalendar().getTimeInMillis() - now.toGregorianCalendar().getTimeInMillis());
        }

        return ret;
    }

    private void setTimeouts(XMLGregorianCalendar now, XMLGregorianCalendar then) {
        this.subscriptionTimeoutMsec = timeDiffMsec(now, then);
        setPullTimeout(this.subscriptionTimeoutMsec);
    }

    /**
     * A value of zero or less, or over 75000, becomes 75000, and the timeout only ever goes down.
     * For example, a 60000 lifetime gives a 60000 pull timeout and a 48000 request wait; a later
     * 120000 lifetime clamps to 75000 and changes nothing.
     */
    protected void setPullTimeout(long msec) {
        if ((msec <= 0) || (msec > MAX_PULL_TIMEOUT_MSEC)) {
            msec = MAX_PULL_TIMEOUT_MSEC;
        }

        // After the clamp the value fits in an int.
        if ((int) msec < this.pullTimeoutMsec) {
            this.pullTimeoutMsec = (int) msec;
            setPullMessagesRequestTimeout();
        }
    }

    /**
     * Four fifths of the pull timeout leaves the device time to answer within the call timeout; if
     * the Duration cannot be created, the previous wait stays in place.
     */
    private void setPullMessagesRequestTimeout() {
        try {
            this.pullMessagesParam
            .setTimeout(DurationUtil.newDuration(4 * this.pullTimeoutMsec / 5, TimeUnit.MILLISECONDS));
        } catch (DatatypeConfigurationException ignored) {
        }
    }

    /**
     * Converts only the hours, minutes and whole seconds of MaxTimeout into msec; days and
     * fractions of a second are dropped. For example, PT30S gives 30000, so the request wait
     * becomes 24000 and the method returns true when the timeout was higher.
     */
    private boolean adjustTimeoutIfNecessary(PullMessagesFaultResponse fault) {
        Duration duration = fault.getMaxTimeout();

        if (duration != null) {
            int oldTimeout = this.pullTimeoutMsec;
            setPullTimeout(
                    (((duration.getHours() * 60 + duration.getMinutes()) * 60 + duration.getSeconds()) * 1000));

            if (this.pullTimeoutMsec != oldTimeout) {
                LOG.info("Camera {} adjusting event timeout from {} msec to {} msec",
                        this.context.getDriverContext().getIpAddressAsStr(), oldTimeout, this.pullTimeoutMsec);
                return true;
            }
        }

        return false;
    }

    /**
     * Only the first content item is parsed, using the namespace context stored for this
     * expression; topics not found during discovery give an empty result.
     */
    private Optional<Topic> parseTopic(NotificationMessageHolderType msg, Map<Object, NamespaceContext> nsMap) {
        TopicExpressionType expr = msg.getTopic();

        if ((expr == null) || expr.getContent().isEmpty()) {
            return Optional.empty();
        }

        List<QName> topicPath = TopicConfig.parseTopicPath(expr.getContent().get(0).toString(), nsMap.get(expr));
        return Optional.ofNullable(this.topics.get(topicPath));
    }

    private void handleEvent(Object msg, Topic topic) {
        Optional<String> status;

        if ((topic == null) || !(msg instanceof Element) || !NS_TT.equals(((Element) msg).getNamespaceURI())
                || !TAG_MESSAGE.equals(((Element) msg).getLocalName())) {
            return;
        }

        Element ttMsg = (Element) msg;
        DateTime eventTime = null;
        // Adds the device time offset from the eventing service to UtcTime; a missing attribute or
        // any failure during parsing or offset lookup falls back to the local time now.
        if (ttMsg.hasAttribute(ATTR_UTC_TIME)) {
            try {
                eventTime = DateTime.parse(ttMsg.getAttribute(ATTR_UTC_TIME))
                        .plusSeconds(this.context.getEventingService().getDeviceTimeOffset().get());
            } catch (Exception ignored) {
            }
        }

        if (eventTime == null) {
            eventTime = DateTime.now();
        }

        NodeList nl = ((Element) msg).getChildNodes();
        // The source value is looked up by the Name learned during discovery; the data value takes
        // the first SimpleItem that has a Value, whatever its name.
        Optional<String> source = getSimpleItemValueFromMsg(nl, TAG_SOURCE, Optional.of(topic.getSourceName()));
        status = getSimpleItemValueFromMsg(nl, TAG_DATA, Optional.empty());

        if (status.isPresent()) {
            TopicConfig topicConfig = topic.getTopicConfig();
            switch (topicConfig.getType()) {
                case ALARM:
                    handleDigitalInputEvent(source, status.get(), eventTime);
                    break;

                case MOTION:
                    handleMotionEvent(source, status.get(), eventTime, topicConfig);
                    break;

                case ANALYTIC_ABANDONED_OBJECT:
                case ANALYTIC_ADAPTIVE_MOTION:
                case ANALYTIC_DIRECTIONAL_MOTION:
                case ANALYTIC_LOITERING:
                case ANALYTIC_MOTION:
                case ANALYTIC_OBJECT_COUNT:
                case ANALYTIC_OBJECT_REMOVAL:
                case ANALYTIC_SABOTAGE:
                case ANALYTIC_STOPPED_VEHICLE:
                    handleAnalyticEvent(source, status.get(), eventTime, topicConfig);
                    break;

                default:
                    break;
            }
        } else {
            LOG.warn("Event received on {} ({}) without a tt:" + TAG_DATA + " (status) value",
                    this.context.getDriverContext().getIpAddressAsStr(), topic.getTopicConfig().toCanonical());
        }
    }

    /**
     * Failures 1 to 4 return PULL; the fifth returns UNSUBSCRIBE and resets the count to 0.
     */
    private EventState incrementPullErrorCount(String msg) {
        if (++this.pullErrorCount > MAX_PULL_ERROR_COUNT) {
            LOG.warn("Unable to pull events for device '{}' ({}), resubscribing",
                    this.context.getDriverContext().getIpAddressAsStr(), msg);
            this.pullErrorCount = 0;
            return EventState.UNSUBSCRIBE;
        }

        LOG.warn("Unable to pull events for device '{}' ({}), retrying",
                this.context.getDriverContext().getIpAddressAsStr(), msg);
        return EventState.PULL;
    }

    /**
     * Renews once the time left is at most one fifth of the lifetime. With a 60000 msec lifetime,
     * 12001 msec left means pull again and 12000 means renew.
     */
    private EventState renewIfNecessary(XMLGregorianCalendar now, XMLGregorianCalendar then) {
        if (timeDiffMsec(now, then) > this.subscriptionTimeoutMsec / 5) {
            return EventState.PULL;
        }

        return EventState.RENEW;
    }

    /**
     * Scans only tt children with the given local name, such as Source or Data, and returns the
     * first value getSimpleItemValue finds.
     */
    private Optional<String> getSimpleItemValueFromMsg(NodeList nl, String type, Optional<String> name) {
        Optional<String> value = Optional.empty();

        if ((nl == null) || (type == null)) {
            return value;
        }

        for (int it = 0; it < nl.getLength(); it++) {
            Node node = nl.item(it);
            if ((node == null) || (node.getNodeType() != Node.ELEMENT_NODE)
                    || !NS_TT.equals(node.getNamespaceURI()) || !type.equals(node.getLocalName())) {
                continue;
            }

            value = getSimpleItemValue(node.getChildNodes(), name);
            if (value.isPresent()) {
                break;
            }
        }

        return value;
    }

    private Optional<String> getSimpleItemValue(NodeList nl, Optional<String> name) {
        Optional<String> value = Optional.empty();

        if (nl == null) {
            return value;
        }

        for (int it = 0; it < nl.getLength(); it++) {
            Node node = nl.item(it);
            if ((node != null) && (node.getNodeType() == Node.ELEMENT_NODE)
                    && NS_TT.equals(node.getNamespaceURI())
                    && TAG_SIMPLE_ITEM.equals(node.getLocalName())) {

                Element el = (Element) node;
                // getAttribute returns "" for a missing Name, so a lookup by name never matches an
                // item without a Name.
                if ((!name.isPresent() || el.getAttribute(ATTR_NAME).equals(name.get()))
                        && el.hasAttribute(ATTR_VALUE)) {
                    value = Optional.of(el.getAttribute(ATTR_VALUE));
                    break;
                }
            }
        }

        return value;
    }

    /**
     * The alarm id is the source value, or "unknown" when there is none.
     */
    private void handleDigitalInputEvent(Optional<String> source, String status, DateTime eventTime) {
        if (source.orElse("").equals("-1")) {
            // Events with source "-1" are ignored.
            return;
        }
        sendEvent(AlarmEvent.builder()
                .eventTime(eventTime)
                .active(isTrue(status))
                .deviceId(this.context.getDeviceId())
                .sourceId(this.context.getDeviceId())
                .alarmId(source.orElse("unknown"))
                .alarmIndex(0).build());
    }

    /**
     * How the camera is found depends on the topic's source type; events whose source does not
     * resolve to a camera are logged and dropped.
     */
    private void handleMotionEvent(Optional<String> source, String status, DateTime eventTime,
            TopicConfig topicConfig) {
        String sourceId;

        if (topicConfig.getSourceType() == TopicConfig.SourceType.VIDEO_SOURCE_TOKEN) {
            sourceId = getCameraDeviceIdFromVideoSourceToken(source);
            if (sourceId == null) {
                LOG.warn(
                        "Could not resolve video source token {} to a CameraDevice, device ID {}, ignoring motion event",
                        source.orElse("<null>"), this.context.getDeviceId());
                return;
            }
        } else if (topicConfig.getSourceType() == TopicConfig.SourceType.VIDEO_ANALYTICS_CONFIGURATION_TOKEN) {
            sourceId = getCameraDeviceIdFromVideoAnalyticsConfigurationToken(source);
            if (sourceId == null) {
                LOG.warn(
                        "Could not resolve video analytics token {} to a CameraDevice, device ID {}, ignoring motion event",
                        source, this.context.getDeviceId());
                return;
            }
        } else if (topicConfig.getSourceType() == TopicConfig.SourceType.WINDOW_TOKEN) {
            // Window-token events carry no video source token; they go to the first camera.
            sourceId = this.context.getCameras().get(0).getId();
        } else {
            LOG.warn("Invalid source type for motion event, topic config {}, ignoring event", topicConfig);
            return;
        }

        sendEvent(MotionEvent.builder()
                .eventTime(eventTime)
                .deviceId(this.context.getDeviceId())
                .sourceId(sourceId)
                .active(isTrue(status)).build());
    }

    /**
     * Analytic events need a camera found from an analytics configuration token, or the only
     * camera if there is just one.
     */
    private void handleAnalyticEvent(Optional<String> source, String status, DateTime eventTime,
            TopicConfig topicConfig) {
        String sourceId = getCameraDeviceIdFromVideoAnalyticsConfigurationToken(source);
        if (sourceId == null) {
            LOG.warn(
                    "Could not resolve video analytics token {} to a CameraDevice, device ID {}, ignoring analytic event",
                    source, this.context.getDeviceId());
            return;
        }

        // Every type routed here by handleEvent's analytic cases is expected to carry an analytic
        // type.
        AnalyticEvent.Type analyticType = topicConfig.getType().getAnalyticType().get();
        sendEvent(AnalyticEvent.builder()
                .eventTime(eventTime)
                .analyticType(analyticType)
                .deviceId(this.context.getDeviceId())
                .sourceId(sourceId)
                .active(isTrue(status)).build());
    }

    /**
     * Only "true" in any letter case and "1" count as active; for example, "TRUE" is active and
     * "yes" is not.
     */
    private boolean isTrue(String value) {
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * Returns the id of the first camera whose source token matches, or null; cameras are cast to
     * OnvifCameraDevice.
     */
    String getCameraDeviceIdFromVideoSourceToken(Optional<String> token) {
        if (token.isPresent()) {
            for (CameraDevice camera : this.context.getCameras()) {
                OnvifCameraDevice src = (OnvifCameraDevice) camera;
                if (src.getSourceToken().equals(token)) {
                    return src.getId();
                }
            }
        }

        return null;
    }

    /**
     * With exactly one camera, that camera is returned even when the token is missing or
     * unmatched; with two or more, an unmatched token gives null.
     */
    String getCameraDeviceIdFromVideoAnalyticsConfigurationToken(Optional<String> token) {
        if (token.isPresent()) {
            for (CameraDevice camera : this.context.getCameras()) {
                OnvifCameraDevice src = (OnvifCameraDevice) camera;
                if (src.getVideoAnalyticsConfigurationTokens().contains(token.get())) {
                    return src.getId();
                }
            }
        }

        return (this.context.getCameras().size() == 1) ? this.context.getCameras().get(0).getId() : null;
    }

    /**
     * Without an event receiver the event is dropped, with only a debug log.
     */
    private void sendEvent(Event event) {
        LOG.debug("Received event '{}' from device '{}'", event, this.context.getDriverContext().getIpAddressAsStr());

        Optional<EventReceiver> receiver = this.context.getEventReceiver();
        if (receiver.isPresent()) {
            receiver.get().newEvent(event);
        } else {
            LOG.debug("Unable to send event for device '{}', Storage event receiver not available",
                    this.context.getDriverContext().getIpAddressAsStr());
        }
    }

    /**
     * Returns the live map rather than a copy.
     */
    Map<List<QName>, Topic> getTopics() {
        return this.topics;
    }
}
