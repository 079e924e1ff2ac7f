/*
 * Drives one device's pull-point event subscription over a single background loop. initialize must
 * run first, because it stores the topic filter and makes the first subscription. start then
 * submits the loop, and stop ends it and unsubscribes. The loop, stop and every subscription
 * change share the current subscription reference and the running flag. Subscription changes are
 * synchronized, so stop cannot interleave with a subscribe in progress, and a lapsed or failed
 * subscription is replaced the next time round the loop.
 */
package com.meldavik.camera.driver.onvif.eventing;

import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.util.ws.DurationUtil;
import com.meldavik.camera.driver.util.ws.WsEndpointReference;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.vms.soap.Soap12FaultException;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.XMLGregorianCalendar;

import org.oasis_open.docs.wsn.b_2.FilterType;
import org.oasis_open.docs.wsn.b_2.NotificationMessageHolderType;
import org.oasis_open.docs.wsn.b_2.Renew;
import org.oasis_open.docs.wsn.b_2.RenewResponse;
import org.oasis_open.docs.wsn.b_2.Unsubscribe;
import org.oasis_open.docs.wsn.b_2.UnsubscribeResponse;
import org.oasis_open.docs.wsrf.r_2.ResourceUnknownFaultType;
import org.onvif.ver10.events.wsdl.CreatePullPointSubscription;
import org.onvif.ver10.events.wsdl.CreatePullPointSubscriptionResponse;
import org.onvif.ver10.events.wsdl.GetEventProperties;
import org.onvif.ver10.events.wsdl.GetEventPropertiesResponse;
import org.onvif.ver10.events.wsdl.PullMessages;
import org.onvif.ver10.events.wsdl.PullMessagesResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/******************************************************************************/
/** Runs ONVIF pull-point eventing for one device: reads the device's topics
 *  (GetEventProperties), subscribes with the vendor strategy's filter
 *  (CreatePullPointSubscription), then pulls messages from the subscription
 *  on the driver environment's executor and hands them to the strategy until
 *  stopped, when it unsubscribes.
 *  <p>
 *  A subscription nearing its termination time is renewed (Renew) when the
 *  strategy asks for infiniteRenew; otherwise it is dropped and a new one is
 *  created. A subscription the device no longer knows, or repeated pull
 *  failures, also lead to a new subscription.
 */
public class PullPointEventingManager {

    private static final Logger LOG = LoggerFactory.getLogger(PullPointEventingManager.class);

    /**
     * WS-Addressing action URIs sent with each request kind.
     */
    static final String ACTION_GET_EVENT_PROPERTIES = "http://www.onvif.org/ver10/events/wsdl/EventPortType/GetEventPropertiesRequest";
    static final String ACTION_SUBSCRIBE = "http://www.onvif.org/ver10/events/wsdl/EventPortType/CreatePullPointSubscriptionRequest";
    static final String ACTION_PULL = "http://www.onvif.org/ver10/events/wsdl/PullPointSubscription/PullMessagesRequest";
    static final String ACTION_RENEW = "http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/RenewRequest";
    static final String ACTION_UNSUBSCRIBE = "http://docs.oasis-open.org/wsn/bw-2/SubscriptionManager/UnsubscribeRequest";

    /**
     * The longest the device is asked to hold a PullMessages call open when it has no message.
     */
    private static final long MAX_PULL_WAIT_MS = 60000;
    /**
     * At most this many notifications are asked for in one pull.
     */
    private static final int MESSAGE_LIMIT = 10;
    /**
     * How much longer than the device's wait a pull may take before it counts as failed.
     */
    private static final int PULL_REPLY_MARGIN_MS = 15000;
    /**
     * Reply timeout for Renew and Unsubscribe, which return quickly, unlike a long-held pull.
     */
    private static final int SUBSCRIPTION_REQUEST_TIMEOUT_MS = 5000;
    /**
     * Consecutive failed loop rounds after which the subscription is dropped and a new one is
     * made.
     */
    private static final int MAX_PULL_ERRORS = 3;
    /**
     * Pause after a failed round before the loop tries again.
     */
    private static final long RETRY_DELAY_MS = 5000;

    private final DriverContext driverContext;
    private final DeviceInformation deviceInfo;
    private final OnvifService eventingService;
    private final VendorEventingStrategy strategy;
    private final AtomicInteger timeOffset;

    /**
     * Set only by initialize and reused by every later subscribe, so resubscribing keeps the same
     * topics.
     */
    private FilterType filter;
    /**
     * The current subscription, null while there is none.
     */
    private volatile WsEndpointReference subscription;
    /**
     * The subscription's length as the device granted it, 0 when it gave no termination time.
     */
    private volatile long grantedMs;
    /**
     * Volatile because start and stop write it on the caller's thread while the pull loop reads it
     * on the executor.
     */
    private volatile boolean running;
    /**
     * Guarded by this object's lock; stop cancels it with an interrupt.
     */
    private Future<?> pullLoop;

    private PullPointEventingManager(Builder builder) {
        this.driverContext = builder.driverContext;
        this.deviceInfo = builder.deviceInfo;
        this.eventingService = builder.eventingService;
        this.strategy = builder.strategy;
        this.timeOffset = builder.timeOffset;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**************************************************************************/
    /** Reads the device's topics and subscribes to those the strategy handles.
     *
     * @return false when the device offers none of the strategy's topics; a
     *         failing request is thrown
     */
    public boolean initialize() {
        // A failing GetEventProperties call is not caught here, so it reaches the caller of
        // initialize.
        GetEventPropertiesResponse properties = eventingService.execute(new GetEventProperties(),
                ACTION_GET_EVENT_PROPERTIES, GetEventPropertiesResponse.class);
        Optional<FilterType> topicFilter = strategy.getSubscriptionFilter(properties.getTopicSet());
        if (!topicFilter.isPresent()) {
            LOG.warn("Device '{}' ({}) offers no event topic the driver handles, eventing disabled",
                    ip(), deviceInfo.getVendor());
            return false;
        }
        filter = topicFilter.get();
        subscribe();
        return true;
    }

    /**************************************************************************/
    /** Starts pulling messages on the driver environment's executor.
     */
    public synchronized void start() {
        // Set before submitting, so the loop does not exit at once.
        running = true;
        pullLoop = driverContext.getDriverEnvironment().getExecutor().submit(this::pullMessages);
    }

    /**************************************************************************/
    /** Stops pulling and unsubscribes.
     */
    public void stop() {
        // Cleared before taking the lock, so a resubscribe already waiting on the lock sees it and
        // skips subscribing.
        running = false;
        synchronized (this) {
            if (pullLoop != null) {
                // Cancelling with interrupt breaks the loop out of its retry sleep.
                pullLoop.cancel(true);
            }
            // Runs under the lock, so a subscribe that was in progress has finished and its
            // subscription is the one dropped.
            dropSubscription();
        }
    }

    /**
     * Runs until running is cleared or the thread is interrupted during a retry sleep. It creates
     * a subscription whenever there is none, then pulls, and resets the error count after every
     * round that succeeds.
     */
    private void pullMessages() {
        int errors = 0;
        while (running) {
            try {
                if (subscription == null) {
                    // Also covers a subscription dropped by an earlier round, such as after a
                    // lapse, a failed renew or too many errors. If subscribing throws, the round
                    // counts as failed.
                    resubscribe();
                }
                pullOnce();
                errors = 0;
            } catch (Exception e) {
                // An exception raised after stop, for example by an interrupted request, ends the
                // loop quietly.
                if (!running) {
                    break;
                }
                // The device has forgotten the subscription, so a new one is made straight away
                // without counting an error or sleeping.
                if (isResourceUnknown(e)) {
                    LOG.warn("Device '{}' ended the event subscription, subscribing again", ip());
                    dropSubscription();
                    continue;
                }
                LOG.warn("Unable to pull events from device '{}', reason: {}", ip(), e.getMessage());
                // For example, three failed rounds in a row drop the subscription, and the fourth
                // round subscribes again after the pause.
                if (++errors >= MAX_PULL_ERRORS) {
                    errors = 0;
                    dropSubscription();
                }
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        LOG.info("Stopped pulling events from device '{}'", ip());
    }

    /**
     * Reads the subscription once into a local, so a concurrent drop cannot change the target
     * mid-call. Does nothing when there is no subscription.
     */
    private void pullOnce() throws DatatypeConfigurationException {
        WsEndpointReference target = subscription;
        if (target == null) {
            return;
        }
        // Waits at most a quarter of the granted length so that pulls check the termination time
        // often enough. For example, 60000 ms granted gives a 15000 ms wait, while 600000 ms or no
        // termination time gives 60000 ms.
        long waitMs = grantedMs > 0 ? Math.min(MAX_PULL_WAIT_MS, grantedMs / 4) : MAX_PULL_WAIT_MS;
        PullMessages pull = new PullMessages();
        pull.setTimeout(DurationUtil.newDuration(waitMs, TimeUnit.MILLISECONDS));
        pull.setMessageLimit(MESSAGE_LIMIT);
        // The reply timeout is the wait plus the margin; for example, a 15000 ms wait allows 30000
        // ms before the pull counts as failed.
        PullMessagesResponse response = eventingService.execute(pull, ACTION_PULL, target,
                PullMessagesResponse.class, (int) waitMs + PULL_REPLY_MARGIN_MS, null);

        // A pull held open across stop returns here, and its notifications are not delivered.
        if (!running) {
            return;
        }
        List<NotificationMessageHolderType> notifications = response.getNotificationMessage();
        if (!notifications.isEmpty()) {
            // A failure in the strategy is logged only, so it neither counts as a pull error nor
            // drops the subscription.
            try {
                strategy.onNotifications(notifications);
            } catch (RuntimeException e) {
                LOG.warn("Unable to handle events from device '{}'", ip(), e);
            }
        }

        // Acts once half the granted time or less is left. For example, with 60000 ms granted, a
        // reply showing 30000 ms to termination triggers a renew or a drop. When the device gave
        // no termination time, nothing is ever renewed.
        if (grantedMs > 0 && timeLeftMs(response.getCurrentTime(), response.getTerminationTime()) <= grantedMs / 2) {
            if (strategy.infiniteRenew) {
                renew(target);
            } else {
                dropSubscription();
            }
        }
    }

    /**
     * Checks running under the lock, so no subscription is created after stop has dropped the last
     * one.
     */
    private synchronized void resubscribe() {
        if (running) {
            subscribe();
        }
    }

    private synchronized void subscribe() {
        CreatePullPointSubscription request = new CreatePullPointSubscription();
        request.setFilter(filter);
        // A failing request propagates: from initialize to its caller, and from the loop as a
        // failed round.
        CreatePullPointSubscriptionResponse response = eventingService.execute(request, ACTION_SUBSCRIBE,
                CreatePullPointSubscriptionResponse.class);
        WsEndpointReference reference = WsEndpointReference.from(response.getSubscriptionReference());
        Preconditions.checkState(reference.getAddress() != null && reference.getAddress().getUri() != null,
                "No subscription address from device '%s'", ip());
        // Written before the volatile subscription field, so a pull that reads a new subscription
        // also sees its granted length.
        grantedMs = timeLeftMs(response.getCurrentTime(), response.getTerminationTime());
        subscription = reference;
        LOG.info("Subscribed to events of device '{}' at {} for {} ms", ip(), reference.getAddress().getUri(), grantedMs);
    }

    /**
     * Asks for the same length as originally granted. On failure the subscription is dropped, and
     * the loop makes a new one on its next round.
     */
    private void renew(WsEndpointReference target) throws DatatypeConfigurationException {
        Renew renew = new Renew();
        renew.setTerminationTime(DurationUtil.newDuration(grantedMs, TimeUnit.MILLISECONDS).toString());
        try {
            RenewResponse response = eventingService.execute(renew, ACTION_RENEW, target, RenewResponse.class,
                    SUBSCRIPTION_REQUEST_TIMEOUT_MS, null);
            // The renewed time left is only logged; grantedMs keeps the length from subscribe.
            LOG.debug("Renewed the event subscription of device '{}' for {} ms", ip(),
                    timeLeftMs(response.getCurrentTime(), response.getTerminationTime()));
        } catch (RuntimeException e) {
            LOG.warn("Unable to renew the event subscription of device '{}', subscribing again, reason: {}",
                    ip(), e.getMessage());
            dropSubscription();
        }
    }

    /**
     * Unsubscribes the current subscription, if any; a failure is only logged.
     */
    private synchronized void dropSubscription() {
        // The field is cleared before the request, so the loop resubscribes even when Unsubscribe
        // fails or hangs until its timeout.
        WsEndpointReference target = subscription;
        subscription = null;
        if (target == null) {
            return;
        }
        try {
            eventingService.execute(new Unsubscribe(), ACTION_UNSUBSCRIBE, target, UnsubscribeResponse.class,
                    SUBSCRIPTION_REQUEST_TIMEOUT_MS, null);
        } catch (RuntimeException e) {
            LOG.info("Unable to unsubscribe from events of device '{}', reason: {}", ip(), e.getMessage());
        }
    }

    /**
     * The time from the device's current time to the termination time; without a current time
     * the device's clock is taken as the local one less the device time offset. 0 without a
     * termination time.
     */
    private long timeLeftMs(XMLGregorianCalendar now, XMLGregorianCalendar termination) {
        // Without a termination time this returns 0, and callers read 0 as no limit.
        if (termination == null) {
            return 0;
        }
        // The offset is in seconds. For example, an offset of 5 takes the device clock as 5000 ms
        // behind the local clock.
        long deviceNow = now != null ? now.toGregorianCalendar().getTimeInMillis()
                : System.currentTimeMillis() - timeOffset.get() * 1000L;
        // A termination time already passed gives 0, never a negative value.
        return Math.max(0, termination.toGregorianCalendar().getTimeInMillis() - deviceNow);
    }

    /**
     * True only for a SOAP 1.2 fault whose detail holds a WS-ResourceFramework ResourceUnknown
     * fault.
     */
    private static boolean isResourceUnknown(Exception e) {
        return e instanceof Soap12FaultException && ((Soap12FaultException) e).getFault().getDetail() != null
                && ((Soap12FaultException) e).getFault().getDetail().getAny().stream()
                        .anyMatch(ResourceUnknownFaultType.class::isInstance);
    }

    /**
     * Used only to identify the device in log messages.
     */
    private String ip() {
        return driverContext.getIpAddressAsStr();
    }

    /**
     * Every value is required.
     */
    public static final class Builder {
        /**
         * Each setter rejects null at once, and build rejects any value never set.
         */
        private DriverContext driverContext;
        private DeviceInformation deviceInfo;
        private OnvifService eventingService;
        private VendorEventingStrategy strategy;
        private AtomicInteger timeOffset;

        private Builder() {
        }

        public Builder withDriverContext(DriverContext driverContext) {
            this.driverContext = Objects.requireNonNull(driverContext);
            return this;
        }

        public Builder withDeviceInfo(DeviceInformation deviceInfo) {
            this.deviceInfo = Objects.requireNonNull(deviceInfo);
            return this;
        }

        public Builder withEventingService(OnvifService eventingService) {
            this.eventingService = Objects.requireNonNull(eventingService);
            return this;
        }

        public Builder withEventingStrategy(VendorEventingStrategy strategy) {
            this.strategy = Objects.requireNonNull(strategy);
            return this;
        }

        public Builder withTimeOffset(AtomicInteger timeOffset) {
            this.timeOffset = Objects.requireNonNull(timeOffset);
            return this;
        }

        /**
         * Fails with IllegalStateException on the first value that was not set.
         */
        public PullPointEventingManager build() {
            Preconditions.checkState(driverContext != null, "Driver context not set");
            Preconditions.checkState(deviceInfo != null, "Device information not set");
            Preconditions.checkState(eventingService != null, "Eventing service not set");
            Preconditions.checkState(strategy != null, "Eventing strategy not set");
            Preconditions.checkState(timeOffset != null, "Time offset not set");
            return new PullPointEventingManager(this);
        }
    }
}
