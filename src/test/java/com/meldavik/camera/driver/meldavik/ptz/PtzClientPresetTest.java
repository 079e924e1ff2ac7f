/*
 * Checks how PtzClient builds presets and patterns from the script list of the script control
 * service, and how it creates a preset. A local HTTP server answers every SOAP request with an
 * envelope named after the action. It logs the action and the first script name into actions, and
 * keeps scripts in a sorted map that QueryScripts lists and EndScript adds to. The client is built
 * after the server starts because it needs the server's port, and stop closes it before the server
 * and the HTTP client.
 */
package com.meldavik.camera.driver.meldavik.ptz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.PTZPreset;
import com.meldavik.camera.driver.api.exception.PresetIndexConflictException;
import com.meldavik.camera.driver.meldavik.MeldavikDriverConfig;
import com.meldavik.camera.driver.meldavik.MeldavikPtzPreset;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Presets and patterns as the script control service lists them, and creating a preset. The
 * camera is a bare HTTP server keeping scripts by name; a stored preset gets the description
 * "Preset n", which PresetControl-2 lists as its name.
 */
class PtzClientPresetTest {
    /**
     * Captures the first scriptName or name element of a request; each log entry is the action
     * plus that name, e.g. "EndScript PRESET7".
     */
    private static final Pattern SCRIPT_NAME = Pattern.compile("<(?:scriptName|name)>(.*?)</");

    /**
     * Maps script name to description; as a skip-list map it lists names in string order, so
     * PRESET10 comes before PRESET2.
     */
    private final Map<String, String> scripts = new ConcurrentSkipListMap<>();
    private final List<String> actions = new CopyOnWriteArrayList<>();
    private final Client client = HttpClientUtil.newBuilder().build();
    private HttpServer camera;
    private PtzClient ptz;

    @BeforeEach
    void start() throws Exception {
        camera = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.73"), 0), 0);
        camera.createContext("/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Removes everything up to the # of the SOAPAction, and its quotes, leaving the bare
            // action name.
            String action = exchange.getRequestHeaders().getFirst("SOAPAction").replaceAll(".*#|\"", "");
            Matcher name = SCRIPT_NAME.matcher(request);
            actions.add(action + (name.find() ? " " + name.group(1) : ""));
            String body = "";
            if (action.equals("QueryScripts")) {
                body = "<scriptList><scripts>" + scripts.entrySet().stream()
                        .map(s -> "<script><name>" + s.getKey() + "</name><description>" + s.getValue() + "</description></script>")
                        .collect(Collectors.joining()) + "</scripts></scriptList>";
            } else if (action.equals("EndScript")) {
                // Stores the ended script with a description built from its digits: PRESET7
                // becomes "Preset 7".
                scripts.put(name.group(1), "Preset " + name.group(1).replaceAll("\\D", ""));
            } else if (action.equals("GetPresetNames")) {
                // Always names preset 7, matching what EndScript stores for PRESET7 in the create
                // test.
                body = "<nameList><name><id>7</id><name>Preset 7</name></name></nameList>";
            }
            // Requests to a path containing Preset are answered in the PresetControl-2 namespace,
            // all others in ScriptControl-1.
            String ns = exchange.getRequestURI().getPath().contains("Preset") ? "PresetControl:2" : "ScriptControl:1";
            // The response element for SetPreset2 is named SetPresetResponse; every other action
            // is answered with its own name plus Response.
            byte[] answer = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                    + "<u:" + (action.equals("SetPreset2") ? "SetPreset" : action) + "Response xmlns:u=\"urn:schemas-meldavik-com:service:" + ns + "\">"
                    + body + "</u:" + (action.equals("SetPreset2") ? "SetPreset" : action) + "Response></s:Body></s:Envelope>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        camera.start();
        // Presets are allowed from 1 to 16, and index 3 is passed in the last set, which the first
        // test sees reported as built-in. The capabilities enable listing, triggering and creating
        // presets, and listing and triggering patterns.
        ptz = new PtzClient(MeldavikDriverConfig.builder().useSetVelocityUdp(false).build(), InetAddress.getByName("127.0.0.73"),
                camera.getAddress().getPort(),
                ImmutableSet.of(Capabilities.GET_PTZ_PRESETS, Capabilities.TRIGGER_PTZ_PRESETS, Capabilities.PTZ_PRESET_CREATE,
                        Capabilities.GET_PTZ_PATTERNS, Capabilities.TRIGGER_PTZ_PATTERNS),
                "", "", "/control/ScriptControl-1", Optional.empty(), client, Range.closed(1, 16), ImmutableSet.of(3));
    }

    @AfterEach
    void stop() {
        ptz.close();
        camera.stop(0);
        client.close();
    }

    @Test
    void presetsAreThePresetScriptsByDescriptionNamedAndIndexedByScriptName() {
        // The keys are chosen so that string order differs from numeric order, and pattern1 is not
        // a preset.
        scripts.put("PRESET10", "Gate");
        scripts.put("PRESET2", "Alley");
        scripts.put("Preset3", "Home");
        scripts.put("pattern1", "Tour");

        List<PTZPreset> presets = ptz.getPTZPresets();
        // The presets are ordered by the number in the script name, not by the server's order, and
        // both PRESET and Preset names are taken.
        assertEquals(ImmutableList.of("PRESET2", "PRESET10", "Preset3"), presets.stream().map(PTZPreset::getId).collect(Collectors.toList()));
        assertEquals(ImmutableList.of("Alley", "Gate", "Home"), presets.stream().map(PTZPreset::getDescription).collect(Collectors.toList()));
        MeldavikPtzPreset home = (MeldavikPtzPreset) presets.get(2);
        // Preset3 has index 3, which is in the built-in set; PRESET10 is not.
        assertEquals(ImmutableList.of(3, true), ImmutableList.of(home.getIndex().get(), home.isBuiltIn()));
        assertEquals(false, ((MeldavikPtzPreset) presets.get(1)).isBuiltIn());
        // The pattern1 script becomes a pattern carrying its description.
        assertEquals("Tour", ptz.getPTZPatterns().get(0).getDescription());

        presets.get(0).trigger();
        // Triggering a preset executes its script by name.
        assertEquals("ExecuteScript PRESET2", actions.get(actions.size() - 1));
    }

    @Test
    void createStoresPresetNAndRenamesItOutsideTheRangeOrWhenTakenNothing() {
        scripts.put("PRESET2", "Alley");
        // 17 is outside 1 to 16 and 2 is already PRESET2, so both are refused.
        assertThrows(PresetIndexConflictException.class, () -> ptz.createPreset(17));
        assertThrows(PresetIndexConflictException.class, () -> ptz.createPreset(2));
        // Drops whatever the refused attempts logged, so the list below holds only the calls made
        // by createPreset(7).
        actions.clear();

        assertEquals("PRESET7", ptz.createPreset(7));
        // The script list is read before and after PRESET7 is stored, and the preset names are
        // fetched before SetPreset2 is sent for PRESET7.
        assertEquals(ImmutableList.of("QueryScripts", "EndScript PRESET7", "QueryScripts", "GetPresetNames", "SetPreset2 PRESET7"), actions);
    }
}
