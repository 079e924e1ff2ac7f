/*
 * Checks how GenaSubscriber turns GENA NOTIFY bodies into driver events. A local HTTP server
 * answers each SUBSCRIBE, records its CALLBACK header and hands back a numbered SID. The subscribe
 * helper registers a GenaSubscription that points at that server. The notify helper posts a
 * propertyset with a given SID to the latest callback and returns the events the listener
 * received. start must run before either helper, because it activates the subscriber with its host
 * environment, and stop takes everything down again.
 */
package com.meldavik.camera.driver.meldavik.gena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.AnalyticEvent;
import com.meldavik.camera.driver.api.event.MotionEvent;
import com.meldavik.camera.driver.api.event.VideoLossEvent;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.host.Components;
import stubs.host.HostEnvironment;

/**
 * GENA NOTIFY bodies, sent to the callback the subscriber registered with the host, turned into
 * the driver's events. The event source is a bare HTTP server that grants each SUBSCRIBE.
 */
class GenaSubscriberTest {
    /**
     * Namespace attribute for the propertyset; on its own it names no service, which the alarm
     * test uses to show that alarm states outside the alarm array service are dropped.
     */
    private static final String EVENTS = "xmlns:e=\"urn:schemas-upnp-org:event-1-0\"";
    /**
     * Adds the serviceType of the alarm array service; in the tests below, only propertysets
     * carrying it yield AlarmEvents.
     */
    private static final String ALARMS = EVENTS + " serviceType=\"urn:schemas-meldavik-com:service:AlarmArrayConfiguration:1\"";

    private final HostEnvironment env = new HostEnvironment(InetAddress.getLoopbackAddress());
    private final Components components = new Components();
    private final GenaSubscriber subscriber = new GenaSubscriber();
    /**
     * Written on the server's handler thread and read on the test thread, hence the copy-on-write
     * list; it holds one entry per SUBSCRIBE, in arrival order.
     */
    private final List<String> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Filled by the listener passed to subscribe and drained by notify after each request.
     */
    private final List<Event> events = new CopyOnWriteArrayList<>();
    private final Client client = HttpClientUtil.newBuilder().build();
    private HttpServer eventSource;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, which subscribe reads back; the second 0 asks
        // for the default backlog.
        eventSource = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.72"), 0), 0);
        eventSource.createContext("/", exchange -> {
            callbacks.add(exchange.getRequestHeaders().getFirst("CALLBACK"));
            // SIDs are numbered by how many SUBSCRIBEs have arrived, so the first is uuid:sid-1;
            // subscribe rebuilds the same string from the list size.
            exchange.getResponseHeaders().add("SID", "uuid:sid-" + callbacks.size());
            // Length -1 sends the 200 without a body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        eventSource.start();
        // The environment is set first so that it is in place when the component is activated with
        // its start and stop method names.
        subscriber.setDriverEnvironment(env);
        components.activate(subscriber, "start", "stop", Collections.emptyMap());
    }

    @AfterEach
    void stop() {
        // Components go down first, then the event source, the HTTP client and the environment.
        components.deactivateAll();
        eventSource.stop(0);
        client.close();
        env.close();
    }

    /**
     * Returns the SID the server issued for this subscription. It relies on subscribe having sent
     * exactly one SUBSCRIBE before returning, so that the list size still equals the number the
     * handler put into the header.
     */
    private String subscribe(String path, boolean net55) {
        URI uri = URI.create("http://127.0.0.72:" + eventSource.getAddress().getPort() + path);
        subscriber.subscribe(new GenaSubscription("uuid:device", "uuid:source", uri, net55), events::add);
        return "uuid:sid-" + callbacks.size();
    }

    /**
     * Posts one NOTIFY and returns the events it produced. Each property string is wrapped in
     * e:property inside an e:propertyset carrying the given attributes, so notify(sid, EVENTS,
     * "<alarmState>1</alarmState>") sends a set with one property.
     */
    private List<Event> notify(String sid, String propertySetAttributes, String... properties) {
        StringBuilder body = new StringBuilder("<e:propertyset " + propertySetAttributes + ">");
        for (String property : properties) {
            body.append("<e:property>").append(property).append("</e:property>");
        }
        body.append("</e:propertyset>");
        // The CALLBACK header wraps the URL in angle brackets, which the substring strips; the
        // callback of the most recent subscription is the one used.
        String callback = callbacks.get(callbacks.size() - 1);
        int status = client.target(callback.substring(1, callback.length() - 1)).request()
                .header("SID", sid)
                .method("NOTIFY", Entity.entity(body.toString(), MediaType.TEXT_XML_TYPE))
                .getStatus();
        // Known and unknown SIDs alike are expected to be answered with 204.
        assertEquals(204, status);
        // Copying and then clearing means each call sees only this NOTIFY's events; this relies on
        // the listener having run before the response came back.
        List<Event> received = new ArrayList<>(events);
        events.clear();
        return received;
    }

    @Test
    void motionAnalyticAndVideoLossPropertiesBecomeEvents() {
        String sid = subscribe("/event/MotionDetection-1", false);

        // A bare alarmState on the motion detection service gives a MotionEvent that carries the
        // subscription's device and source ids.
        Event motion = notify(sid, EVENTS, "<alarmState>1</alarmState>").get(0);
        assertInstanceOf(MotionEvent.class, motion);
        assertEquals(ImmutableList.of(true, "uuid:device", "uuid:source"),
                ImmutableList.of(motion.isActive(), motion.getDeviceId(), motion.getSourceId()));
        assertEquals(false, notify(sid, EVENTS, "<alarmState>0</alarmState>").get(0).isActive());

        // Three analytic alarms: one type is given as an attribute, one as a child element, and
        // the third is unmapped and yields no event, so two results come back in the order sent.
        List<Event> analytics = notify(sid, EVENTS,
                "<analyticAlarm><analyticAlarm type=\"pa:LoiteringDetection\"><alarmState>1</alarmState></analyticAlarm></analyticAlarm>",
                "<analyticAlarm><analyticAlarm><type>urn:meldavik-com:AlgorithmId:CameraSabotage:1</type><alarmState>0</alarmState></analyticAlarm></analyticAlarm>",
                "<analyticAlarm><analyticAlarm type=\"pa:Unknown\"><alarmState>1</alarmState></analyticAlarm></analyticAlarm>");
        assertEquals(2, analytics.size());
        assertEquals(AnalyticEvent.Type.LOITERING, ((AnalyticEvent) analytics.get(0)).getAnalyticType());
        assertEquals(true, analytics.get(0).isActive());
        assertEquals(AnalyticEvent.Type.SABOTAGE, ((AnalyticEvent) analytics.get(1)).getAnalyticType());
        assertEquals(false, analytics.get(1).isActive());

        // The misspelt element is accepted; stateCur 4 is "receiving".
        Event videoLoss = notify(sid, EVENTS, "<dpDiagnostic><entries><entry><channelId>2</channelId><stateCur>4</stateCur></entry></entries></dpDiagnostic>").get(0);
        // The source id comes from channelId, not from the subscription's source id.
        assertInstanceOf(VideoLossEvent.class, videoLoss);
        assertEquals(ImmutableList.of(true, "2"), ImmutableList.of(videoLoss.isActive(), videoLoss.getSourceId()));

        // Unknown subscriptions are ignored.
        assertTrue(notify("uuid:other", EVENTS, "<alarmState>1</alarmState>").isEmpty());
    }

    @Test
    void alarmBitmapsOfTheAlarmArrayServiceBecomeAlarmEvents() {
        String sid = subscribe("/event/AlarmArrayConfiguration-1", false);
        // Alarms 0-7: 0 active (state2), 1 inactive, 2 unknown (state1), 3 enabled but unchanged,
        // 4 changed but disabled.
        String states = "<alarmStates><offset>0</offset><length>8</length><changed>Fw==</changed>"
                + "<state1>BA==</state1><state2>AQ==</state2><enabled>Dw==</enabled></alarmStates>";

        // Of the eight alarms only 0, 1 and 2 give events, each with an id made of the
        // subscription's source id, a colon and the alarm number.
        List<Event> alarms = notify(sid, ALARMS, states);
        assertEquals(3, alarms.size());
        List<Object> seen = new ArrayList<>();
        for (Event alarm : alarms) {
            seen.add(((AlarmEvent) alarm).getAlarmId());
            seen.add(alarm.isActive());
        }
        assertEquals(ImmutableList.of("uuid:source:0", true, "uuid:source:1", false, "uuid:source:2", false), seen);

        // Other services' alarm states are not alarm inputs.
        assertTrue(notify(sid, EVENTS, states).isEmpty());

        // The offset counts bytes: the first bit of a block at offset 1 is alarm 8.
        String second = "<alarmStates><offset>1</offset><length>16</length><changed>AQ==</changed>"
                + "<state1>AA==</state1><state2>AQ==</state2><enabled>AQ==</enabled></alarmStates>";
        assertEquals("uuid:source:8", ((AlarmEvent) notify(sid, ALARMS, second).get(0)).getAlarmId());
    }

    @Test
    void net55AlarmsTakeTheirIndexFromTheEventUrl() {
        // With net55 set, the suffix -3 of the event path moves the ids: bit 0 at offset 0, which
        // is alarm 0 in the test above, is reported here as alarm 2.
        String sid = subscribe("/event/AlarmArrayConfiguration-3", true);
        String states = "<alarmStates><offset>0</offset><length>1</length><changed>AQ==</changed>"
                + "<state1>AA==</state1><state2>AQ==</state2><enabled>AQ==</enabled></alarmStates>";
        // A namespace without urn: is accepted too.
        List<Event> alarms = notify(sid, ALARMS.replace("urn:schemas-upnp", "schemas-upnp"), states);
        assertEquals("uuid:source:2", ((AlarmEvent) alarms.get(0)).getAlarmId());
    }
}
