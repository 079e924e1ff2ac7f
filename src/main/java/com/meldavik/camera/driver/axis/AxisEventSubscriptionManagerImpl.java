/*
 * Maintains event subscriptions for Axis devices by creating two action configurations and two
 * rules on the device for each event source: one pair fires when the source turns active, the
 * other when it turns inactive, and each sends an HTTP notification back to this host. subscribe
 * reuses any configuration or rule whose generated name already exists on the device. It stores
 * each subscription under a random ID, indexes it by source ID, and returns references to the
 * caller. Incoming notifications reach onEvent, which finds the subscription by source ID and
 * turns the notification into a motion or alarm event for its receiver. unsubscribe and close
 * remove the rules first and the configurations after.
 */
package com.meldavik.camera.driver.axis;

import com.axis.vapix.ws.action1.ActionConfiguration;
import com.axis.vapix.ws.action1.ActionConfigurationIsInUseFault_Exception;
import com.axis.vapix.ws.action1.ActionConfigurationNotFoundFault_Exception;
import com.axis.vapix.ws.action1.ActionParameter;
import com.axis.vapix.ws.action1.ActionParameters;
import com.axis.vapix.ws.action1.ActionRule;
import com.axis.vapix.ws.action1.ActionRuleNotFoundFault_Exception;
import com.axis.vapix.ws.action1.NewActionConfiguration;
import com.axis.vapix.ws.action1.NewActionRule;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.MapMaker;
import com.meldavik.camera.driver.api.DriverEventType;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.MotionEvent;
import com.meldavik.camera.driver.axis.event.api.AxisEvent;
import com.meldavik.camera.driver.axis.event.api.AxisEventSubscriptionManager;
import com.meldavik.camera.driver.axis.event.api.EventSource;
import com.meldavik.camera.driver.axis.event.api.EventSubscription;
import com.meldavik.camera.driver.axis.event.api.EventingClient;
import com.meldavik.camera.driver.axis.event.api.SubscriptionException;
import com.meldavik.camera.driver.axis.event.api.SubscriptionReference;
import com.meldavik.camera.driver.axis.event.api.SubscriptionRequest;

import java.math.BigInteger;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.oasis_open.docs.wsn.b_2.FilterType;
import org.oasis_open.docs.wsn.b_2.QueryExpressionType;
import org.oasis_open.docs.wsn.b_2.TopicExpressionType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Axis implementation of the event subscription manager.  This class is
 * responsible for creating and deleting action configurations and rules upon
 * a device.  Incoming events are forwarded to the event receiver of the
 * matching subscription.
 * 
 * @see AxisHttpActionEventHandler
 *
 */
public class AxisEventSubscriptionManagerImpl implements AxisEventSubscriptionManager {

    private static final Logger LOG = LoggerFactory.getLogger(AxisEventSubscriptionManagerImpl.class);

    /**
     * Port and host come from the callback URI; the host also seeds the hash in every action name,
     * so it must stay stable for existing device actions to be found again.
     */
    private int httpPort;
    private String httpListeningHost;

    // Stores subscriptions by the generated subscription ID.
    private Map<String, EventSubscription> subscriptions;

    // Keeps track of subscriptions by source ID.
    private Map<String, EventSubscription> internalSubscriptions;

    /**
     * Instantiate an Axis event subscription manager.
     *
     * @param callback URL where the Axis device should send its HTTP notifications
     */
    public AxisEventSubscriptionManagerImpl(URI callback) {
        // URI.getPort returns -1 when the URI names no port, and that value is passed on unchanged
        // when callback URLs are built.
        this.httpPort = callback.getPort();
        this.httpListeningHost = callback.getHost();
        this.subscriptions = new ConcurrentHashMap<>();
        // Values are weak, so an index entry lives only while something else, normally the
        // subscriptions map, still holds the subscription; each source ID maps to a single
        // subscription, the one most recently put.
        this.internalSubscriptions = new MapMaker().weakValues().makeMap();
    }

    @Override
    public void close() {
        LOG.info("Shutting down Axis event subscription manager");

        // ConcurrentHashMap key iteration is weakly consistent, so unsubscribe can remove entries
        // while this loop runs; a failure on one subscription is logged and the loop moves on.
        for (String subscriptionId : this.subscriptions.keySet()) {
            try {
                unsubscribe(subscriptionId);
            } catch (Exception e) {
                LOG.error("Unsubscribing from subscription '{}' failed", subscriptionId);
            }
        }

        // Clearing afterwards also drops entries whose unsubscribe failed, so they are forgotten
        // locally even if their device actions could not be removed.
        this.subscriptions.clear();
        this.internalSubscriptions.clear();
    }

    @Override
    public Optional<EventSubscription> getSubscription(SubscriptionReference ref) {
        // Empty when the ID is unknown or already unsubscribed.
        return Optional.ofNullable(this.subscriptions.get(ref.getSubscriptionId()));
    }

    @Override
    public ImmutableList<SubscriptionReference> subscribe(ImmutableList<SubscriptionRequest> subRequests, EventingClient client) throws SubscriptionException {
        Objects.requireNonNull(subRequests);
        Objects.requireNonNull(client);

        // Subscribing relies on the device pushing HTTP notifications, so devices without that
        // support are rejected before anything is created.
        if (!client.supportsHTTPEventNotifications())
            throw new SubscriptionException("Device '{}' does not support HTTP notifications, unable to subscribe for events", client.getIpAddress().getHostAddress());

        // Get the current action configs & rules so we can look for ones previously created for us
        List<ActionConfiguration> currentConfigs = client.getActionConfiguations();
        // Both lists are fetched once per call; actions created below are not added to them, so
        // lookups only match what existed on the device before this call.
        List<ActionRule> currentRules = client.getActionRules();
        ImmutableList.Builder<SubscriptionReference> refBuilder = ImmutableList.builder();

        // For each subscription request, find or create the action configurations and rules
        for (SubscriptionRequest subRequest : subRequests) {
            // A name-based UUID of the listening host is the same on every call for the same host,
            // so action names are deterministic and a restart finds the actions it made before
            // instead of creating duplicates.
            String listenHostHash = UUID.nameUUIDFromBytes(this.httpListeningHost.getBytes()).toString();
            String callbackUrl = subRequest.getCallbackUrl(this.httpListeningHost, this.httpPort);
            for (EventSource src : subRequest.getEventResources()) {
                // The source index keeps the action names of different sources in one request
                // apart.
                int srcIndex = src.getIndex();

                try {
                    // This is the query string the device sends with its notification, and its
                    // keys match the query parameters read by AxisHttpActionEventHandler. The
                    // trailing %b becomes true or false for the active and inactive actions, e.g.
                    // sourceId=cam1&itemFriendlyName=Door&itemId=2&active=true.
                    String paramsFormat = new StringBuilder()
                        .append("sourceId").append("=").append(subRequest.getSourceId()).append("&")
                        .append("itemFriendlyName").append("=").append(src.getFriendlyName()).append("&")
                        .append("itemId").append("=").append(src.getIndex()).append("&")
                        .append("active").append("=%b")
                        .toString();

                    // Configure action config & rule for the active event
                    String activeActionName = String.format("%sActive-%d-%s", subRequest.getEventType(), srcIndex, listenHostHash);
                    // For event type X and index 2 the names are XActive-2-<hash> and
                    // XInactive-2-<hash>, where X is the event type's string form.
                    String inactiveActionName = String.format("%sInactive-%d-%s", subRequest.getEventType(), srcIndex, listenHostHash);

                    // Find (or create) the active configuration
                    Optional<ActionConfiguration> configOpt = findMatchingConfig(currentConfigs, activeActionName);
                    // An existing configuration is reused on an exact name match; otherwise one is
                    // created and the ID the device assigns is kept.
                    BigInteger activeCfgId = configOpt.isPresent() ? configOpt.get().getConfigurationID() : createActionConfig(client, callbackUrl, activeActionName, String.format(paramsFormat, true));

                    // Create an action rule for the given configuration.
                    Optional<ActionRule> ruleOpt = findMatchingRule(currentRules, activeActionName);
                    // A new rule binds the active configuration to the request's topic, filtered
                    // by the condition expression built for this index in the active state.
                    BigInteger activeRuleId = ruleOpt.isPresent() ? ruleOpt.get().getRuleID() : createActionRule(client, activeActionName, subRequest.getEventTopic(), activeCfgId, subRequest.getConditionExpression(srcIndex, true));

                    // Do the same for the inactive action configuration
                    configOpt = findMatchingConfig(currentConfigs, inactiveActionName);
                    BigInteger inactiveCfgId = configOpt.isPresent() ? configOpt.get().getConfigurationID() : createActionConfig(client, callbackUrl, inactiveActionName, String.format(paramsFormat, false));

                    ruleOpt = findMatchingRule(currentRules, inactiveActionName);
                    // Any exception from these device calls lands in the catch below, which skips
                    // only this source; the other sources in the request are still attempted.
                    BigInteger inactiveRuleId = ruleOpt.isPresent() ? ruleOpt.get().getRuleID() : createActionRule(client, inactiveActionName, subRequest.getEventTopic(), inactiveCfgId, subRequest.getConditionExpression(srcIndex, false));

                    // Generate unique ID for the subscription
                    String subscriptionId = UUID.randomUUID().toString();

                    // The subscription keeps all four device IDs so unsubscribe can remove exactly
                    // these actions; getEventReceiver().get() throws when the request has no
                    // receiver, which also ends in the catch.
                    EventSubscription subscription = EventSubscription.builder()
                        .withName(src.getFriendlyName())
                        .withDeviceId(subRequest.getDeviceId())
                        .withSourceId(subRequest.getSourceId())
                        .withEventReceiver(subRequest.getEventReceiver().get())
                        .withEventingClient(client)
                        .withEventType(subRequest.getEventType())
                        .withActiveConfigId(activeCfgId)
                        .withInactiveConfigId(inactiveCfgId)
                        .withActiveRuleId(activeRuleId)
                        .withInactiveRuleId(inactiveRuleId)
                        .build();

                    // Add to map containing all subscriptions
                    this.subscriptions.put(subscriptionId, subscription);
                    // A later subscription with the same source ID replaces this index entry, so
                    // events for that source go to the most recently created subscription.
                    this.internalSubscriptions.put(subscription.getSourceId(), subscription);

                    refBuilder.add(new SubscriptionReference(subscriptionId, subscription.getType(), srcIndex));
                    LOG.info("Created event subscription '{}' of type {} for source (id={}, name={})", subscriptionId, subRequest.getEventType(), src.getIndex(), src.getFriendlyName());
                } catch (Exception e) {
                    // Log error and move onto the next event resource
                    LOG.error("Failed to create event subscription for topic '{}' with source '{}'", subRequest.getEventTopic(), src.getFriendlyName());
                }
            }

        }

        // Holds one reference per source that succeeded, and is empty if all failed; per-source
        // failures raise no exception.
        return refBuilder.build();
    }

    @Override
    public void unsubscribe(SubscriptionReference ref) throws SubscriptionException {
        // An unknown ID is only logged, not reported as an error.
        unsubscribe(ref.getSubscriptionId());
    }

    @Override
    public void onEvent(AxisEvent event) {
        // Find the event subscription this event matches with
        EventSubscription subscription = this.internalSubscriptions.get(event.getSourceId());

        // Events whose source ID has no subscription, including those arriving after unsubscribe,
        // are logged and dropped.
        if (subscription != null) {
            Optional<EventReceiver> listener = subscription.getEventReceiver();
            if (listener.isPresent()) {
                // Only MOTION becomes a motion event; every other type is reported as an alarm.
                if (event.getEventType() == DriverEventType.MOTION) {
                    // Event type is motion
                    listener.get().newEvent(createMotionEvent(subscription.getDeviceId(), event));
                } else {
                    // Event type is alarm
                    listener.get().newEvent(createAlarmEvent(subscription.getDeviceId(), event));
                }
            } else {
                LOG.warn("Event receiver is not present cannot process event");
            }
        } else {
            LOG.warn("Received '{}' event, but not matching subscription could be found", event.getEventType());
        }
    }

    private void unsubscribe(String subId) throws SubscriptionException {
        // Removing from the main map first also drops the strong reference that keeps the weak
        // index entry alive.
        EventSubscription subscription = this.subscriptions.remove(subId);

        if (subscription != null) {
            this.internalSubscriptions.remove(subscription.getSourceId());
            // Another subscription may share this source ID, so the index is pointed at the first
            // one found, and events for that source keep being routed.
            this.subscriptions.values().stream()
                .filter(s -> Objects.equals(s.getSourceId(), subscription.getSourceId()))
                .findFirst()
                .ifPresent(s -> this.internalSubscriptions.put(s.getSourceId(), s));

            LOG.debug("Unsubscribing event subscription '{}' of type {} for source '{}'", subId, subscription.getType(), subscription.getName());

            EventingClient client = subscription.getEventingClient();

            // Remove action rules first then action configurations after
            removeActionRule(client, subscription.getActiveRuleId());
            removeActionRule(client, subscription.getInactiveRuleId());
            // Rules go before configurations because removing a configuration that a rule still
            // uses can fail with the in-use fault, which removeActionConfiguration only logs.
            removeActionConfiguration(client, subscription.getActiveConfigId());
            removeActionConfiguration(client, subscription.getInactiveConfigId());
        } else {
            LOG.warn("Cannot unsubscribe event subscription '{}' it does not exist", subId);
        }

    }

    private Optional<ActionConfiguration> findMatchingConfig(List<ActionConfiguration> configs, String name) {
        // Exact, case-sensitive name match; if the device holds several with the same name, the
        // first one wins.
        return configs.stream().filter(c -> c.getName().equals(name)).findFirst();
    }

    private Optional<ActionRule> findMatchingRule(List<ActionRule> rules, String name) {
        return rules.stream().filter(r -> r.getName().equals(name)).findFirst();
    }

    private Event createMotionEvent(String deviceId, AxisEvent axisEvent) {

        return MotionEvent.builder()
            .active(axisEvent.isActive())
            .deviceId(deviceId)
            .sourceId(axisEvent.getSourceId())
            .eventTime(axisEvent.getEventTime())
            .build();

    }

    private Event createAlarmEvent(String deviceId, AxisEvent axisEvent) {

        // The device's item ID becomes both the alarm ID and the alarm index, e.g. input 3 gives
        // alarm ID "3" and index 3.
        return AlarmEvent.builder()
            .active(axisEvent.isActive())
            .deviceId(deviceId)
            .eventTime(axisEvent.getEventTime())
            .sourceId(axisEvent.getSourceId())
            .alarmId(Integer.toString(axisEvent.getEventSourceId()))
            .alarmIndex(axisEvent.getEventSourceId())
            .build();

    }

    private ActionParameter newParam(String name, String value) {
        ActionParameter p = new ActionParameter();
        p.setName(name);
        p.setValue(value);
        return p;
    }

    private BigInteger createActionConfig(EventingClient client, String callbackUrl, String name, String params) {
        NewActionConfiguration actionConfig = new NewActionConfiguration();

        actionConfig.setName(name);
        // get() throws when the client has no HTTP notification template token, and subscribe
        // treats that as a failure for the source.
        actionConfig.setTemplateToken(client.getHttpNotificationToken().get());

        ActionParameters actionParams = new ActionParameters();
        // upload_url carries the callback URL and parameters carries the query string built in
        // subscribe; the remaining template parameters are sent empty.
        actionParams.getParameter().addAll(Arrays.asList(newParam("message", ""), newParam("parameters", params), newParam("upload_url", callbackUrl), newParam("login", ""),
            newParam("password", ""), newParam("proxy_host", ""), newParam("proxy_port", ""), newParam("proxy_login", ""), newParam("proxy_password", ""), newParam("qos", "")));
        actionConfig.setParameters(actionParams);

        // Returns the configuration ID the device assigned.
        return client.addActionConfiguration(actionConfig);
    }

    private BigInteger createActionRule(EventingClient client, String name, String topic, BigInteger configId, String messageFilter) {
        NewActionRule actionRule = new NewActionRule();

        actionRule.setName(name);
        // Rules are created enabled, so they are active as soon as the device accepts them.
        actionRule.setEnabled(true);

        FilterType filters = new FilterType();

        TopicExpressionType topicFilter = new TopicExpressionType();
        // The topic filter uses the ONVIF ConcreteSet dialect, so the rule starts only on events
        // for this exact topic.
        topicFilter.setDialect("http://www.onvif.org/ver10/tev/topicExpression/ConcreteSet");
        topicFilter.getContent().add(topic);
        filters.getAny().add(topicFilter);

        QueryExpressionType queryFilter = new QueryExpressionType();
        // The message content filter uses the ONVIF ItemFilter dialect and carries the condition
        // expression built for the source index and state.
        queryFilter.setDialect("http://www.onvif.org/ver10/tev/messageContentFilter/ItemFilter");
        queryFilter.getContent().add(messageFilter);
        filters.getAny().add(queryFilter);

        actionRule.setStartEvent(filters);

        // The rule is attached to configId, so the configuration must exist first; the returned
        // value is the device's rule ID.
        return client.addActionRule(configId, actionRule);
    }

    private void removeActionConfiguration(EventingClient client, BigInteger configId) {
        try {
            // Only the not-found and in-use faults are caught and logged; any other exception
            // propagates to unsubscribe and its caller.
            client.removeActionConfiguration(configId);
        } catch (ActionConfigurationNotFoundFault_Exception | ActionConfigurationIsInUseFault_Exception e) {
            LOG.error("Unable to removed action configuration '{}', reason: {}", configId, e.getMessage());
        }
    }

    private void removeActionRule(EventingClient client, BigInteger ruleId) {
        try {
            // A missing rule is only logged, so teardown still moves on to the next step when a
            // rule is already gone from the device.
            client.removeActionRule(ruleId);
        } catch (ActionRuleNotFoundFault_Exception e) {
            LOG.error("Unabled to remove action rule '{}', reason: {}", ruleId, e.getMessage());
        }
    }
}
