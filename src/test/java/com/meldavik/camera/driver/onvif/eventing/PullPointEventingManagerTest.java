/*
 * Drives PullPointEventingManager through its life against a ScriptedService that answers each
 * SOAP action from canned XML and records every request sent. setUp scripts a topic set offering
 * only VideoSource/MotionAlarm, a subscription at SUBSCRIPTION with 60 seconds left, a renewal and
 * an unsubscribe. Each test then scripts its own pull answer. The manager is used in the order
 * initialize, start, stop. Events and requests come from the pulling thread, so the tests wait on
 * the queue or on the recorded requests instead of reading them at once.
 */
package com.meldavik.camera.driver.onvif.eventing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.event.MotionEvent;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.onvif.OnvifTestSupport;
import com.meldavik.camera.driver.onvif.OnvifTestSupport.ScriptedService;

import java.net.InetAddress;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.host.HostEnvironment;

/**
 * The pull-point flow against an events service that answers from XML: topics, subscription,
 * pulls on the host's executor, renewal and unsubscription.
 */
class PullPointEventingManagerTest {

    /**
     * Every pull, renew and unsubscribe must target this subscription reference. Recorded requests
     * begin with the action, then this address, then a space.
     */
    private static final String SUBSCRIPTION = "http://127.0.0.61/onvif/subscription/1";
    /**
     * The device clock for all scripted answers. Each termination time is NOW plus some seconds,
     * so what an answer conveys is the time left, for example 60 s right after subscribing.
     */
    private static final Instant NOW = Instant.parse("2024-01-01T00:00:00Z");

    /**
     * Gives the manager its executor; tearDown closes it after each test.
     */
    private final HostEnvironment env = new HostEnvironment(InetAddress.getLoopbackAddress());
    /**
     * A blocking queue, because events are added from the pulling thread while the test thread
     * polls with a timeout.
     */
    private final BlockingQueue<Event> events = new LinkedBlockingQueue<>();
    // Holds each pull a little, as a device waits for messages.
    private final ScriptedService device = new ScriptedService() {
        @Override
        protected <T> T answer(Object body, String soapAction, String address, Class<T> responseClass) {
            // Only pulls are delayed, which paces the repeated pulls. On interrupt the flag is set
            // again so the thread running the pull can still see it.
            if (soapAction.endsWith("PullMessagesRequest")) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Every action, a delayed pull included, still gets its scripted answer.
            return super.answer(body, soapAction, address, responseClass);
        }
    };
    private DriverContext driverContext;
    private EventingContext context;

    @BeforeEach
    void setUp() throws Exception {
        driverContext = OnvifTestSupport.context(OnvifTestSupport.deviceInfo("Bosch"), env);
        context = EventingContext.builder()
                .withCameras(OnvifTestSupport.cameras(driverContext, "vs0"))
                .withDeviceId("dev-1")
                .withEventingService(device)
                .withEventReciever(events::add)
                .withDriverContext(driverContext)
                .build();
        // answer returns the service, so all canned replies are chained in one expression. A test
        // may register a new reply for an action later, as noSubscriptionWithoutAnOfferedTopic
        // does for the topics.
        device.answer("GetEventPropertiesRequest", "<tev:GetEventPropertiesResponse><wstop:TopicSet>"
                        + "<tns1:VideoSource><MotionAlarm/></tns1:VideoSource></wstop:TopicSet></tev:GetEventPropertiesResponse>")
                .answer("CreatePullPointSubscriptionRequest", "<tev:CreatePullPointSubscriptionResponse><tev:SubscriptionReference>"
                        + "<wsa:Address>" + SUBSCRIPTION + "</wsa:Address></tev:SubscriptionReference>"
                        + "<wsnt:CurrentTime>" + NOW + "</wsnt:CurrentTime><wsnt:TerminationTime>" + NOW.plusSeconds(60)
                        + "</wsnt:TerminationTime></tev:CreatePullPointSubscriptionResponse>")
                .answer("RenewRequest", "<wsnt:RenewResponse><wsnt:TerminationTime>" + NOW.plusSeconds(60)
                        + "</wsnt:TerminationTime><wsnt:CurrentTime>" + NOW + "</wsnt:CurrentTime></wsnt:RenewResponse>")
                .answer("UnsubscribeRequest", "<wsnt:UnsubscribeResponse/>");
    }

    @AfterEach
    void tearDown() {
        env.close();
    }

    @Test
    void pullsNotificationsUntilStoppedThenUnsubscribes() throws Exception {
        // The pull leaves 50 seconds on the subscription and carries one motion notification for
        // vs0, the only camera in this context.
        device.answer("PullMessagesRequest", pull(50, "<wsnt:NotificationMessage><wsnt:Topic Dialect='"
                + "http://www.onvif.org/ver10/tev/topicExpression/ConcreteSet'>tns1:VideoSource/MotionAlarm</wsnt:Topic>"
                + "<wsnt:Message><tt:Message UtcTime='" + NOW + "'><tt:Source><tt:SimpleItem Name='Source' Value='vs0'/></tt:Source>"
                + "<tt:Data><tt:SimpleItem Name='State' Value='true'/></tt:Data></tt:Message></wsnt:Message></wsnt:NotificationMessage>"));
        PullPointEventingManager manager = manager(new BoschEventingStrategy(context));

        // initialize must report true here, where the offered MotionAlarm topic is one the
        // strategy wants. The no-topic test expects false.
        assertTrue(manager.initialize());
        manager.start();
        // Waits up to five seconds for the first event from the pulling thread. On timeout, poll
        // gives null and the type check below fails.
        Event event = events.poll(5, TimeUnit.SECONDS);
        // Stopped before the assertions, so the unsubscribe is expected to have been sent by the
        // time it is counted, exactly once.
        manager.stop();

        assertInstanceOf(MotionEvent.class, event);
        // startsWith checks the action and its target without depending on the rest of the
        // recorded request.
        assertTrue(device.sent("PullMessagesRequest").get(0).startsWith("PullMessagesRequest " + SUBSCRIPTION + " "));
        assertEquals(1, device.sent("UnsubscribeRequest").size());
        assertTrue(device.sent("UnsubscribeRequest").get(0).startsWith("UnsubscribeRequest " + SUBSCRIPTION + " "));
    }

    @Test
    void noSubscriptionWithoutAnOfferedTopic() {
        device.answer("GetEventPropertiesRequest", "<tev:GetEventPropertiesResponse><wstop:TopicSet>"
                + "<tns1:Device><Trigger><Relay/></Trigger></tns1:Device></wstop:TopicSet></tev:GetEventPropertiesResponse>");

        assertFalse(manager(new BoschEventingStrategy(context)).initialize());
        // With no subscription made, nothing is recorded for the create action; List.of() equals
        // any empty list.
        assertEquals(List.of(), device.sent("CreatePullPointSubscriptionRequest"));
    }

    @Test
    void endingSubscriptionIsRenewedOnlyForInfiniteRenew() throws Exception {
        // Each pull reports 10 seconds left against the 60 granted at subscribe, so after the
        // first pull the subscription is close to its end. That triggers the renew-or-resubscribe
        // choice this test checks.
        device.answer("PullMessagesRequest", pull(10, ""));

        // With this strategy the manager must renew: a RenewRequest goes to SUBSCRIPTION, and only
        // one subscription is ever created.
        PullPointEventingManager honeywell = manager(new HoneywellEventingStrategy(context));
        honeywell.initialize();
        honeywell.start();
        await(() -> !device.sent("RenewRequest").isEmpty());
        honeywell.stop();
        assertTrue(device.sent("RenewRequest").get(0).startsWith("RenewRequest " + SUBSCRIPTION + " "));
        assertEquals(1, device.sent("CreatePullPointSubscriptionRequest").size());

        // Clearing the record lets the second half count only its own requests. The scripted
        // answers stay in place.
        device.sent.clear();
        // With this strategy no renewal may be sent. Instead the test waits for a second create
        // request and expects an unsubscribe among the requests.
        PullPointEventingManager bosch = manager(new BoschEventingStrategy(context));
        bosch.initialize();
        bosch.start();
        await(() -> device.sent("CreatePullPointSubscriptionRequest").size() > 1);
        bosch.stop();
        assertEquals(List.of(), device.sent("RenewRequest"));
        assertFalse(device.sent("UnsubscribeRequest").isEmpty());
    }

    /**
     * Each call builds an independent manager over the shared driver context and scripted service,
     * with its own time offset starting at zero.
     */
    private PullPointEventingManager manager(VendorEventingStrategy strategy) {
        return PullPointEventingManager.builder()
                .withDriverContext(driverContext)
                .withDeviceInfo(driverContext.getDeviceInfo())
                .withEventingService(device)
                .withEventingStrategy(strategy)
                .withTimeOffset(new AtomicInteger())
                .build();
    }

    /**
     * A pull answer with this many seconds left on the subscription.
     */
    private static String pull(int secondsLeft, String notifications) {
        // Example: pull(50, ...) gives CurrentTime NOW and TerminationTime NOW plus 50 s, so 50
        // seconds remain.
        return "<tev:PullMessagesResponse><tev:CurrentTime>" + NOW + "</tev:CurrentTime><tev:TerminationTime>"
                + NOW.plusSeconds(secondsLeft) + "</tev:TerminationTime>" + notifications + "</tev:PullMessagesResponse>";
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 250 checks with 20 ms sleeps, about five seconds. The closing assertion makes a
        // timeout fail instead of falling through.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
