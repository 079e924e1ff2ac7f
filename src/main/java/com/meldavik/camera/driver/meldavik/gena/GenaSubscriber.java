/*
 * Subscribes to GENA event notifications on cameras, receives their NOTIFY callbacks and turns
 * them into driver motion, analytic, video-loss and alarm events. subscribe sends a subscription
 * request with a callback address chosen to be reachable from the camera. It stores one
 * registration under a random external ID, which it returns to the caller, and under the
 * camera-issued SID. GenaEventHandler receives each NOTIFY, normalizes and unmarshals the XML into
 * a PropertySet, and hands it to eventAvailable, which finds the registration by SID and feeds its
 * EventReceiver. A scheduled EventRenewer keeps subscriptions alive and resubscribes when a
 * renewal is refused; start must have run before subscribe, and stop unsubscribes everything.
 */
package com.meldavik.camera.driver.meldavik.gena;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.MapMaker;
import com.google.common.io.BaseEncoding;
import com.google.common.net.InetAddresses;
import com.meldavik.camera.driver.api.CommandHandlerRegistration;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.AnalyticEvent;
import com.meldavik.camera.driver.api.event.MotionEvent;
import com.meldavik.camera.driver.api.event.VideoLossEvent;
import com.meldavik.camera.driver.meldavik.xml.AlarmStates;
import com.meldavik.camera.driver.meldavik.xml.AnalyticAlarm;
import com.meldavik.camera.driver.meldavik.xml.AnalyticAlarmWrapper;
import com.meldavik.camera.driver.meldavik.xml.Entry;
import com.meldavik.camera.driver.meldavik.xml.PdDiagnostic;
import com.meldavik.camera.driver.meldavik.xml.Property;
import com.meldavik.camera.driver.meldavik.xml.PropertySet;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.meldavik.vms.http.api.NOTIFY;
import com.meldavik.vms.util.MemoizingSupplier;
import com.meldavik.vms.util.debug.OutputTable;
import com.meldavik.vms.util.network.NetworkUtil;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.client.Client;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.felix.service.command.Descriptor;
import org.joda.time.DateTime;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Immediate OSGi component: start runs on activation once the DriverEnvironment reference has been
 * injected, and stop runs on deactivation.
 */
@Component(immediate = true, service = GenaSubscriber.class)
public class GenaSubscriber {

    private static final Logger LOG = LoggerFactory.getLogger(GenaSubscriber.class);

    /**
     * Compared with the current state of the first diagnostic entry in createVideoLossEvent.
     */
    private static final String ISS_RECEIVING = "4";
    /**
     * Both timeouts are passed unchanged to every GenaClient subscribe, renew and unsubscribe
     * call.
     */
    private static final int CONNECT_TIMEOUT = 10_000;
    private static final int READ_TIMEOUT = 10_000;

    /**
     * Accepts three spellings of an analytic type: the full URN form, the short "pa:" form, and
     * one dotted rule name for sabotage. Several keys map to the same type, and any string not
     * listed yields no AnalyticEvent.
     */
    private static final ImmutableMap<String, AnalyticEvent.Type> STRING_TO_ANALYTIC_MAP = ImmutableMap
            .<String, AnalyticEvent.Type>builder()
            .put("urn:meldavik-com:AlgorithmId:AbandonedObject:1", AnalyticEvent.Type.ABANDONED_OBJECT)
            .put("urn:meldavik-com:AlgorithmId:AdaptiveMotion:1", AnalyticEvent.Type.ADAPTIVE_MOTION)
            .put("urn:meldavik-com:AlgorithmId:CameraSabotage:1", AnalyticEvent.Type.SABOTAGE)
            .put("urn:meldavik-com:AlgorithmId:DirectionalMotion:1", AnalyticEvent.Type.DIRECTIONAL_MOTION)
            .put("urn:meldavik-com:AlgorithmId:LoiteringDetection:1", AnalyticEvent.Type.LOITERING)
            .put("urn:meldavik-com:AlgorithmId:MotionDetection:1", AnalyticEvent.Type.MOTION)
            .put("urn:meldavik-com:AlgorithmId:ObjectCounting:1", AnalyticEvent.Type.OBJECT_COUNT)
            .put("urn:meldavik-com:AlgorithmId:ObjectRemoval:1", AnalyticEvent.Type.OBJECT_REMOVAL)
            .put("urn:meldavik-com:AlgorithmId:StoppedVehicle:1", AnalyticEvent.Type.STOPPED_VEHICLE)
            .put("pa:AbandonedObject", AnalyticEvent.Type.ABANDONED_OBJECT)
            .put("pa:AdaptiveMotion", AnalyticEvent.Type.ADAPTIVE_MOTION)
            .put("pa:CameraSabotage", AnalyticEvent.Type.SABOTAGE)
            .put("pa:DirectionalMotion", AnalyticEvent.Type.DIRECTIONAL_MOTION)
            .put("pa:LoiteringDetection", AnalyticEvent.Type.LOITERING)
            .put("pa:MotionDetection", AnalyticEvent.Type.MOTION)
            .put("pa:ObjectCounting", AnalyticEvent.Type.OBJECT_COUNT)
            .put("pa:ObjectRemoval", AnalyticEvent.Type.OBJECT_REMOVAL)
            .put("pa:StoppedVehicle", AnalyticEvent.Type.STOPPED_VEHICLE)
            .put("com.meldavik.rule.camerasabotage", AnalyticEvent.Type.SABOTAGE)
            .build();

    // maps public subscription ID -> GenaEventRegistration
    private final Map<String, GenaEventRegistration> subscriptionsExternal = new ConcurrentHashMap<>();
    // maps private subscription ID -> GenaEventRegistration
    private final Map<String, GenaEventRegistration> subscriptionsInternal = new MapMaker().weakValues().makeMap();

    /**
     * Caches the host's interface addresses for one minute, so changeHostToMatch does not
     * enumerate network interfaces on every subscribe or resubscribe.
     */
    private final MemoizingSupplier<Set<InterfaceAddress>> addrSupplier =
            MemoizingSupplier.fromCallable(NetworkUtil::getInterfaceAddresses, 1, TimeUnit.MINUTES);

    /**
     * One instance per live subscription, shared by both maps. subscriptionId is the camera's
     * current SID; EventRenewer replaces it after a resubscribe, while the external key stays the
     * same.
     */
    private class GenaEventRegistration {
        public GenaSubscription subscription;
        public EventReceiver eventReceiver;
        public String subscriptionId;
        /**
         * Set on subscribe and after each renewer pass that does not throw; only read by genaDiag.
         */
        public DateTime lastSuccessfulRenew;
    }

    private ScheduledFuture<?> eventRenewerScheduledFuture;
    /**
     * Checked by EventRenewer between entries, so a running pass stops early once stop has set it.
     */
    private boolean stopping = false;
    private CommandHandlerRegistration commandHandlerRegistration;
    private GenaEventHandler eventHandler;
    private URI eventHandlerUri;
    private DriverEnvironment env;
    /**
     * Compiled in start and used only by doAlarmIndexHack to pull the array number out of a
     * subscription URI.
     */
    private Pattern eventSubPattern;
    private Client jaxRsClient;

    @Reference
    public void setDriverEnvironment(DriverEnvironment env) {
        // Injected before activation, so start can use env immediately.
        this.env = env;
    }

    @Activate
    public void start() {
        try {
            // The JAX-RS client is shared by every GenaClient call and is closed in stop.
            jaxRsClient = HttpClientUtil.newBuilder().build();
            stopping = false;
            eventHandler = new GenaEventHandler(this);
            // The handler is registered before the renewer is scheduled, so eventHandlerUri is
            // already set when EventRenewer needs it for a resubscribe.
            eventHandlerUri = env.registerWebServiceHandler(eventHandler);
            eventSubPattern = Pattern.compile("/event/AlarmArrayConfiguration-(\\d+)");
            // The first renewal pass runs immediately (initial delay 0), then every five minutes.
            eventRenewerScheduledFuture = env.getExecutor().scheduleAtFixedRate(new EventRenewer(), 0, 5, TimeUnit.MINUTES);
            // Exposes genaDiag as a console command; the same registration supplies the output
            // consumer.
            commandHandlerRegistration = env.registerCommandHandler(this, "meldavik", "genaDiag");
        } catch (Throwable t) {
            LOG.warn("Gena failed", t);
        }
    }

    @Deactivate
    public void stop() {
        // Unregisters the callback first, so no new notifications arrive while subscriptions are
        // being torn down.
        env.unregisterWebServiceHandler(eventHandler);
        // Set before cancelling, so a renewer pass already in progress breaks out at its next
        // entry.
        stopping = true;
        commandHandlerRegistration.unregister();
        // cancel(true) also interrupts a pass that is currently running.
        eventRenewerScheduledFuture.cancel(true);
        // Iterating the ConcurrentHashMap key set does not throw if entries are removed
        // concurrently; the null check below covers that case.
        for (String subscriptionId : subscriptionsExternal.keySet()) {
            GenaEventRegistration registration = subscriptionsExternal.get(subscriptionId);
            // the registration may have been removed in the meantime
            if (registration != null) {
                // Unsubscribing is best effort: a camera that cannot be reached only produces a
                // debug log, and shutdown continues with the next one.
                try {
                    GenaClient.unsubscribe(
                            registration.subscription.getSubscriptionUri(),
                            registration.subscriptionId,
                            CONNECT_TIMEOUT,
                            READ_TIMEOUT,
                            jaxRsClient);
                } catch (RuntimeException ex) {
                    LOG.debug("Failed to unsubscribe from {} during shutdown",
                            registration.subscription.getSubscriptionUri());
                }
            }
        }
        subscriptionsExternal.clear();
        jaxRsClient.close();
    }

    /**
     * JAX-RS resource registered in start; its path must match PATH, which is the same literal.
     */
    @Path("meldavik/gena")
    public static class GenaEventHandler {

        public static final String PATH = "meldavik/gena";

        private JAXBContext jaxbContext;
        private GenaSubscriber genaSubscriber;

        public GenaEventHandler(GenaSubscriber genaSubscriber) {
            this.genaSubscriber = genaSubscriber;
            try {
                // JAXBContext is thread-safe and built once per handler; if it cannot be built,
                // every later notification is ignored.
                jaxbContext = JAXBContext.newInstance(PropertySet.class);
            } catch (JAXBException e) {
                jaxbContext = null;
                LOG.warn("Failed to create a XML deserializer", e);
            }
        }

        /**
         * Handles the GENA NOTIFY HTTP method with a text/xml body.
         */
        @NOTIFY
        @Consumes({MediaType.TEXT_XML})
        public void genaNotify(@Context HttpHeaders httpHeaders, String notification) {

            if (jaxbContext == null) {
                return;
            }

            // The SID header is the camera-issued subscription ID, the key of
            // subscriptionsInternal. Requests without it are dropped silently.
            List<String> requestHeader = httpHeaders.getRequestHeader("SID");
            if (requestHeader == null || requestHeader.size() <= 0) {
                return;
            }

            String subscriptionId = requestHeader.get(0);
            // normalize the notification before parsing
            notification = notification.trim();
            // Rewrites every dpDiagnostic occurrence to pdDiagnostic before unmarshalling;
            // replaceAll takes a regex, but this literal contains no special characters.
            if (notification.contains("dpDiagnostic")) {
                notification = notification.replaceAll("dpDiagnostic", "pdDiagnostic");
            }
            // If the full URN is absent, any bare schemas-upnp-org:event-1-0 gains the urn:
            // prefix, so both namespace spellings unmarshal the same way.
            if (!notification.contains("urn:schemas-upnp-org:event-1-0")) {
                notification = notification.replace("schemas-upnp-org:event-1-0", "urn:schemas-upnp-org:event-1-0");
            }

            try {
                // A fresh Unmarshaller per request, because JAXB unmarshallers are not thread-safe
                // and NOTIFY requests can arrive concurrently.
                Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
                PropertySet propertySet = (PropertySet) jaxbUnmarshaller.unmarshal(new StringReader(notification));
                GenaEvent event = new GenaEvent(subscriptionId, propertySet);
                genaSubscriber.eventAvailable(event);
            } catch (JAXBException e) {
                LOG.warn("Failed to unmarshal GENA event", e);
            }
        }
    }

    /**
     * Looks up the registration by the camera's SID, not by the external UUID. Each property is
     * checked independently for an alarm state, an analytic alarm and a diagnostic, so one
     * property can yield several events. Alarm-array bitmaps are handled in a second pass that
     * runs only for the AlarmArrayConfiguration service type.
     */
    public void eventAvailable(GenaEvent event) {
        GenaEventRegistration genaEventRegistration = subscriptionsInternal.get(event.getSubscriptionId());
        // Notifications for a SID that was unsubscribed or replaced by a resubscribe land here and
        // are dropped.
        if (genaEventRegistration == null) {
            LOG.debug("Got unknown event with subscription ID: {}", event.getSubscriptionId());
            return;
        }
        LOG.debug("Got Event: {}", event.getPropertySet());
        String deviceId = genaEventRegistration.subscription.getDeviceId();
        String eventSourceId = genaEventRegistration.subscription.getEventSourceId();

        for (Property property : event.getPropertySet().getProperties()) {

            Optional<Integer> alarmState = property.getAlarmState();
            if (alarmState.isPresent()) {
                // Any alarm state above zero means motion is active; zero or a negative value
                // means inactive.
                final boolean isActive = alarmState.get() > 0;
                final MotionEvent e = createMotionEvent(deviceId, eventSourceId, isActive);
                genaEventRegistration.eventReceiver.newEvent(e);
            }

            Optional<AnalyticAlarmWrapper> analyticAlarmWrapper = property.getAnalyticAlarmWrapper();
            if (analyticAlarmWrapper.isPresent()) {
                AnalyticAlarm analyticAlarm = analyticAlarmWrapper.get().getAnalyticAlarm();
                // Processing stops here for the whole notification, including any later properties
                // and the alarm-array pass.
                if (analyticAlarm == null) {
                    LOG.debug("Got unknown analyticAlarm event with subscription ID: {}", event.getSubscriptionId());
                    return;
                }
                final Optional<AnalyticEvent> analyticEvent = createAnalyticEvent(deviceId, eventSourceId, analyticAlarm);
                if (analyticEvent.isPresent()) {
                    genaEventRegistration.eventReceiver.newEvent(analyticEvent.get());
                }
            }

            Optional<PdDiagnostic> pdDiagnostic = property.getDiagnostic();
            if (pdDiagnostic.isPresent()) {
                Optional<VideoLossEvent> videoLossEvent = createVideoLossEvent(deviceId, pdDiagnostic.get());
                if (videoLossEvent.isPresent()) {
                    genaEventRegistration.eventReceiver.newEvent(videoLossEvent.get());
                }
            }
        }

        Optional<String> serviceType = event.getPropertySet().getServiceType();
        // The service type is read from the property set as a whole, so every AlarmStates property
        // in this notification is treated as alarm-array data.
        if (serviceType.isPresent() && serviceType.get().equals("urn:schemas-meldavik-com:service:AlarmArrayConfiguration:1")) {
            for (Property property : event.getPropertySet().getProperties()) {
                if (property.getAlarmStates().isPresent()) {
                    AlarmStates alarmStates = property.getAlarmStates().get();
                    // Each pair is (alarm number, active), produced only for alarms that are both
                    // enabled and changed.
                    ImmutableList<Pair<Integer, Boolean>> processedAlarmStates = processAlarmStates(alarmStates);
                    for (Pair<Integer, Boolean> pair : processedAlarmStates) {
                        LOG.debug("Got alarm {}->{}, use hack is {}",
                                pair.getLeft(), pair.getRight(),
                                genaEventRegistration.subscription.getUseAlarmIndexHack());
                        // For subscriptions flagged this way, the alarm number comes from the
                        // subscription URI instead of the bitmap position.
                        if (genaEventRegistration.subscription.getUseAlarmIndexHack()) {
                            pair = doAlarmIndexHack(pair, genaEventRegistration.subscription.getSubscriptionUri().toASCIIString());
                        }
                        AlarmEvent alarmEvent = createAlarmEvent(deviceId, eventSourceId, pair.getRight(), pair.getLeft());
                        genaEventRegistration.eventReceiver.newEvent(alarmEvent);
                    }
                }
            }
        }
    }

    /**
     * Replaces the alarm index with the number taken from the subscription URI, minus one. For
     * example, ".../event/AlarmArrayConfiguration-3" gives 2, whatever bit produced the pair.
     * find() matches anywhere in the URI; without a match the original index is kept. The active
     * flag is always carried over.
     */
    private Pair<Integer, Boolean> doAlarmIndexHack(Pair<Integer, Boolean> pair, String subscriptionUri) {
        Integer fixedIndex = pair.getLeft();
        Matcher matcher = eventSubPattern.matcher(subscriptionUri);
        if (matcher.find() && matcher.groupCount() > 0) {
            String strIndex = matcher.group(1);
            fixedIndex = Integer.parseInt(strIndex) - 1;
        }
        return Pair.of(fixedIndex, pair.getRight());
    }

    /**
     * Runs one renewal pass over every external registration. If a renewal is refused, the old SID
     * is removed first, so stray notifications for it are dropped. The old subscription is then
     * cancelled best effort, a new one is made, and the new SID is mapped to the same
     * registration, so the caller's external ID stays valid.
     */
    private class EventRenewer implements RunnableWithCatch {

        @Override
        public void runWithCatch() {
            for (String subscriptionId : subscriptionsExternal.keySet()) {
                if (stopping) {
                    break;
                }
                GenaEventRegistration reg = subscriptionsExternal.get(subscriptionId);
                if (reg != null) {
                    GenaSubscription sub = reg.subscription;
                    URI subUri = sub.getSubscriptionUri();
                    try {
                        if (!GenaClient.renew(subUri, reg.subscriptionId, CONNECT_TIMEOUT, READ_TIMEOUT, jaxRsClient)) {
                            // If subscribe below throws, the old SID is already gone from
                            // subscriptionsInternal, and a later pass will try renew with that old
                            // SID again.
                            subscriptionsInternal.remove(reg.subscriptionId);
                            try {
                                GenaClient.unsubscribe(subUri, reg.subscriptionId, CONNECT_TIMEOUT, READ_TIMEOUT, jaxRsClient);
                            } catch (RuntimeException ex) {
                                LOG.debug("Failed to unsubscribe expired subscription from {}", subUri, ex);
                            }
                            // The callback host is recomputed for each resubscribe, so a change in
                            // local addresses is picked up.
                            String newSubId = GenaClient.subscribe(subUri, changeHostToMatch(eventHandlerUri, subUri), CONNECT_TIMEOUT, READ_TIMEOUT, jaxRsClient);
                            reg.subscriptionId = newSubId;
                            subscriptionsInternal.put(newSubId, reg);
                        }
                        // Recorded after a successful renew and also after a successful
                        // resubscribe.
                        reg.lastSuccessfulRenew = DateTime.now();
                    } catch (RuntimeException ex) {
                        // Failures are per registration: the pass logs and continues with the next
                        // subscription.
                        LOG.warn("Failed to renew subscription {} on {}", subscriptionId, reg.subscription.getSubscriptionUri(), ex);
                    }
                }
            }
        }
    }

    /**
     * Takes the external ID returned by subscribe. Both map entries are removed before the remote
     * call, so events stop being delivered even if the camera cannot be reached; an unknown ID
     * does nothing.
     */
    public void unsubscribe(String subscriptionId) {
        GenaEventRegistration reg = subscriptionsExternal.remove(subscriptionId);
        if (reg != null) {
            subscriptionsInternal.remove(reg.subscriptionId);
            try {
                GenaClient.unsubscribe(reg.subscription.getSubscriptionUri(), reg.subscriptionId, CONNECT_TIMEOUT, READ_TIMEOUT, jaxRsClient);
            } catch (RuntimeException ex) {
                LOG.debug("Failed to unsubscribe from {}", reg.subscription.getSubscriptionUri(), ex);
            }
        }
    }

    @Descriptor("Displays information about GENA subscriptions for Meldavik cameras")
    public void genaDiag() {
        // Lists one row per external registration, showing the camera's current SID and the last
        // renewal time.
        OutputTable table = new OutputTable.Builder()
                .header("Gena Subscriptions")
                .column("Device ID")
                .column("Source ID")
                .column("URI")
                .column("Subscription ID")
                .column("Renewed")
                .build();
        for (GenaEventRegistration registration : subscriptionsExternal.values()) {
            GenaSubscription sub = registration.subscription;
            table.addRow(
                    sub.getDeviceId(),
                    sub.getEventSourceId(),
                    sub.getSubscriptionUri(),
                    registration.subscriptionId,
                    registration.lastSuccessfulRenew);
        }
        // Writes to the console consumer of the command registration made in start.
        table.print(commandHandlerRegistration.getConsumer());
    }

    /**
     * The remote subscribe runs first; if it throws, nothing is stored. The returned random UUID
     * is the caller's handle for unsubscribe and stays unchanged across resubscribes by
     * EventRenewer.
     */
    public String subscribe(GenaSubscription subscription, EventReceiver eventReceiver) {
        URI callbackUri = changeHostToMatch(eventHandlerUri, subscription.getSubscriptionUri());
        String subscriptionId = GenaClient.subscribe(subscription.getSubscriptionUri(), callbackUri, CONNECT_TIMEOUT, READ_TIMEOUT, jaxRsClient);
        LOG.info("Subscription success: {} for {}", subscriptionId, subscription);
        GenaEventRegistration registration = new GenaEventRegistration();
        registration.subscription = subscription;
        registration.eventReceiver = eventReceiver;
        registration.subscriptionId = subscriptionId;
        registration.lastSuccessfulRenew = DateTime.now();
        String externalId = UUID.randomUUID().toString();
        subscriptionsExternal.put(externalId, registration);
        // subscriptionsInternal holds weak values, so this entry only lasts while
        // subscriptionsExternal still references the registration.
        subscriptionsInternal.put(subscriptionId, registration);

        return externalId;
    }

    /**
     * Keeps the scheme, port and path of uri, and swaps the host for the local address best suited
     * to reach remoteUri's host. The remote host must be an IP literal, because
     * InetAddresses.forString rejects host names with IllegalArgumentException.
     */
    private URI changeHostToMatch(URI uri, URI remoteUri) {
        InetAddress remoteAddr = InetAddresses.forString(remoteUri.getHost());
        InetAddress localAddr = NetworkUtil.pickBestLocalAddressToCommunicateWith(remoteAddr, addrSupplier.get());
        return UriBuilder.fromUri(uri).host(localAddr.getHostAddress()).build();
    }

    /**
     * The event time is the time of receipt on this host, not a time reported by the camera.
     */
    private MotionEvent createMotionEvent(String deviceId, String eventSourceId, boolean isActive) {
        return MotionEvent.builder()
                .active(isActive)
                .eventTime(DateTime.now())
                .deviceId(deviceId)
                .sourceId(eventSourceId)
                .build();
    }

    /**
     * alarmId joins the event source ID and the index; for example, source "X" with index 10 gives
     * "X:10".
     */
    private AlarmEvent createAlarmEvent(String deviceId, String eventSourceId, boolean isActive, int index) {
        return AlarmEvent.builder()
                .active(isActive)
                .eventTime(DateTime.now())
                .deviceId(deviceId)
                .sourceId(deviceId)
                .alarmId(String.format("%s:%d", eventSourceId, index))
                .alarmIndex(index)
                .build();
    }

    /**
     * Returns empty, with a warning, when the type is missing or not in STRING_TO_ANALYTIC_MAP;
     * otherwise the event is active when the alarm's state is above zero.
     */
    private Optional<AnalyticEvent> createAnalyticEvent(String deviceId, String eventSourceId, AnalyticAlarm analyticAlarm) {
        String analyticType = analyticAlarm.getType();
        if (analyticType == null) {
            LOG.warn("Missing analytic type in AnalyticAlarm [{}] from device  {}", analyticAlarm, deviceId);
            return Optional.empty();
        }
        AnalyticEvent.Type analyticTypeMatch = STRING_TO_ANALYTIC_MAP.get(analyticType);
        if (analyticTypeMatch == null) {
            LOG.warn("Invalid analytic type {} from device  {}", analyticType, deviceId);
            return Optional.empty();
        }
        final boolean isActive = analyticAlarm.getAlarmState() > 0;
        return Optional.of(
                AnalyticEvent.builder()
                        .active(isActive)
                        .eventTime(DateTime.now())
                        .deviceId(deviceId)
                        .sourceId(eventSourceId)
                        .analyticType(analyticTypeMatch)
                        .build());
    }

    /**
     * Only the first diagnostic entry is used; an empty entry list yields no event. The source is
     * that entry's channel ID rather than the subscription's event source ID.
     */
    private Optional<VideoLossEvent> createVideoLossEvent(String deviceId, PdDiagnostic pdDiagnostic) {
        Optional<VideoLossEvent> videoLossEvent = Optional.empty();
        if (!pdDiagnostic.getEntries().isEmpty()) {
            Entry entry = pdDiagnostic.getEntries().get(0);

            boolean isActive = true;
            // active stays true only when the entry's current state equals ISS_RECEIVING; any
            // other state makes it false.
            if (!entry.getStateCur().equals(ISS_RECEIVING)) {
                isActive = false;
            }

            String channelId = entry.getChannelId();
            videoLossEvent = Optional.of(
                    VideoLossEvent.builder()
                            .eventTime(DateTime.now())
                            .deviceId(deviceId)
                            .active(isActive)
                            .sourceId(channelId)
                            .build());
        }
        return videoLossEvent;
    }

    /**
     * Alarm bits arrive as four base64 bitmaps. offset counts bytes and length counts alarms. Only
     * alarms whose bit is set in both the enabled and changed maps produce a pair. Each pair's
     * left value is the alarm's number in the whole array, offset * 8 for the first bit.
     */
    private ImmutableList<Pair<Integer, Boolean>> processAlarmStates(AlarmStates alarmStates) {
        ImmutableList.Builder<Pair<Integer, Boolean>> builder = ImmutableList.builder();
        int offset = Integer.parseInt(alarmStates.getOffset());
        int length = Integer.parseInt(alarmStates.getLength());

        byte[] decodedStateOne = BaseEncoding.base64().decode(alarmStates.getStateOne());
        byte[] decodedStateTwo = BaseEncoding.base64().decode(alarmStates.getStateTwo());
        byte[] decodedChanged = BaseEncoding.base64().decode(alarmStates.getChanged());
        byte[] decodedEnabled = BaseEncoding.base64().decode(alarmStates.getEnabled());

        // Uses the shortest decoded bitmap, so every index below stays within all four arrays.
        int decodedSize = Math.min(
                Math.min(decodedStateOne.length, decodedStateTwo.length),
                Math.min(decodedChanged.length, decodedEnabled.length));
        // Long arithmetic keeps offset * 8 from overflowing, and negative offsets are clamped to
        // start at alarm 0.
        long firstAlarmId = Math.max(0L, (long) offset * 8);
        // The end is the smaller of length and the last bit the decoded bytes cover, both taken as
        // absolute alarm numbers. For example, offset 1, length 16 and one byte per map give start
        // 8 and end min(16, 16) = 16.
        long endAlarmId = Math.min((long) length, ((long) offset + decodedSize) * 8);
        if (firstAlarmId >= endAlarmId) {
            return builder.build();
        }

        for (int alarmId = (int) firstAlarmId; alarmId < endAlarmId; alarmId++) {
            int index = alarmId / 8;
            // Converts the absolute byte number to a position in the decoded arrays; in the
            // example, alarm 10 gives 10 / 8 - 1 = 0 and bit 2.
            index = index - offset;
            int bitPos = alarmId % 8;

            // Bit 0 of each byte is the lowest alarm number in that byte; for bit 2, val is 0x04.
            int val = 0x01;
            val <<= bitPos;

            boolean isAlarmEnabled = (decodedEnabled[index] & val) != 0;
            boolean isAlarmChanged = (decodedChanged[index] & val) != 0;

            if (isAlarmEnabled && isAlarmChanged) {
                // The two state bitmaps form a two-bit code: stateOne adds 1 and stateTwo adds 2.
                // If stateTwo's byte is 0x04 and stateOne's is 0, alarm 10 gets state 2 and
                // becomes active.
                int state = 0;
                state += ((decodedStateOne[index] & val) != 0) ? 1 : 0;
                state += ((decodedStateTwo[index] & val) != 0) ? 2 : 0;

                IOState alarmState;

                switch (state) {
                    case 0:
                        alarmState = IOState.INACTIVE;
                        break;
                    case 2:
                        alarmState = IOState.ACTIVE;
                        break;
                    // States 1 and 3 map to UNKNOWN, which is reported as not active, like
                    // INACTIVE.
                    default:
                        alarmState = IOState.UNKNOWN;
                }

                LOG.debug("Alarm (active: {}) alarmIdValue: {}", alarmState, alarmId);
                builder.add(Pair.of(alarmId, alarmState == IOState.ACTIVE));
            }
        }

        return builder.build();
    }
}
