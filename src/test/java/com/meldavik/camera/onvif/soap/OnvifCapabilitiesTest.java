/*
 * Checks OnvifCapabilities.getCapabilities against local SoapResponder devices in two reply
 * styles. The first device style answers GetServices, with each service named by its namespace and
 * its capabilities carried as attributes. The older style faults on every action except
 * GetCapabilities, which returns capabilities as nested elements. Both must yield the same
 * accessors: service addresses, profile limit, multicast, recording, search, PTZ and event
 * pull-point support.
 */
package com.meldavik.camera.onvif.soap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class OnvifCapabilitiesTest {
    /**
     * Declares the device, schema, media and events prefixes on the root element of each canned
     * response.
     */
    private static final String NS = " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:tt=\"http://www.onvif.org/ver10/schema\""
            + " xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\" xmlns:tev=\"http://www.onvif.org/ver10/events/wsdl\"";

    @Test
    void getServicesGivesAddressesAndCapabilitiesOfEachDevice() throws Exception {
        // Two devices on separate loopback addresses whose replies differ only in
        // WSPullPointSupport, so that flag is shown to come from the reply.
        try (SoapResponder pulling = new SoapResponder("127.0.0.64", (action, request) -> services(true));
                SoapResponder notPulling = new SoapResponder("127.0.0.65", (action, request) -> services(false))) {
            // The service has no credentials.
            OnvifCapabilities caps = OnvifCapabilities.getCapabilities(pulling.service(Optional.empty(), 0));
            OnvifCapabilities other = OnvifCapabilities.getCapabilities(notPulling.service(Optional.empty(), 0));

            // The profile limit and multicast flag are read from attributes of the media service.
            // Recording is reported from a service entry that carries only an address, and the
            // absence of any PTZ service gives supportsPTZ false.
            assertEquals(Optional.of("http://cam/media"), caps.getMediaXaddr());
            assertEquals(4, caps.getMaximumNumberOfProfiles());
            assertTrue(caps.isRTPMUlticastSupported());
            assertEquals(Optional.of("http://cam/recording"), caps.getRecordingXaddr());
            assertTrue(caps.supportsRecording());
            // getEventXaddr returns a plain String, unlike the Optional-returning media and
            // recording getters.
            assertEquals("http://cam/events", caps.getEventXaddr());
            assertTrue(caps.isWSPullPointSupport());
            assertFalse(other.isWSPullPointSupport());
            assertFalse(caps.supportsPTZ());
        }
    }

    @Test
    void olderDevicesAnswerGetCapabilities() throws Exception {
        // The older layout nests the profile limit under Media/Extension and puts Recording and
        // Search under the Capabilities Extension, with PTZ as a sibling of Media.
        String capabilities = "<tds:GetCapabilitiesResponse" + NS + "><tds:Capabilities>"
                + "<tt:Events><tt:XAddr>http://cam/events</tt:XAddr><tt:WSSubscriptionPolicySupport>false</tt:WSSubscriptionPolicySupport>"
                + "<tt:WSPullPointSupport>true</tt:WSPullPointSupport></tt:Events>"
                + "<tt:Media><tt:XAddr>http://cam/media</tt:XAddr><tt:StreamingCapabilities><tt:RTPMulticast>false</tt:RTPMulticast>"
                + "</tt:StreamingCapabilities><tt:Extension><tt:ProfileCapabilities><tt:MaximumNumberOfProfiles>8</tt:MaximumNumberOfProfiles>"
                + "</tt:ProfileCapabilities></tt:Extension></tt:Media><tt:PTZ><tt:XAddr>http://cam/ptz</tt:XAddr></tt:PTZ>"
                + "<tt:Extension><tt:Recording><tt:XAddr>http://cam/recording</tt:XAddr></tt:Recording>"
                + "<tt:Search><tt:XAddr>http://cam/search</tt:XAddr></tt:Search></tt:Extension>"
                + "</tds:Capabilities></tds:GetCapabilitiesResponse>";
        // Any action other than GetCapabilities, including a GetServices attempt, receives an
        // ActionNotSupported fault. The assertions below can only pass if getCapabilities goes on
        // to use GetCapabilities.
        try (SoapResponder device = new SoapResponder("127.0.0.66", (action, request) -> action.endsWith("GetCapabilities")
                ? capabilities : SoapResponder.fault("Receiver", "ter:ActionNotSupported"))) {
            OnvifCapabilities caps = OnvifCapabilities.getCapabilities(device.service(Optional.empty(), 0));

            assertEquals(Optional.of("http://cam/media"), caps.getMediaXaddr());
            // The profile limit of 8 here, against 4 in the first test, shows each value comes
            // from its own reply style.
            assertEquals(8, caps.getMaximumNumberOfProfiles());
            assertFalse(caps.isRTPMUlticastSupported());
            assertEquals(Optional.of("http://cam/ptz"), caps.getPTZXaddr());
            assertEquals(Optional.of("http://cam/recording"), caps.getRecordingXaddr());
            assertEquals("http://cam/search", caps.getSearchXaddr());
            assertTrue(caps.isWSPullPointSupport());
            assertFalse(caps.WSSubscriptionPolicySupport());
        }
    }

    private static String services(boolean pullPoint) {
        // Builds a GetServices reply with media, events and recording entries. Only the events
        // entry's pull-point attribute depends on the argument.
        return "<tds:GetServicesResponse" + NS + ">"
                + "<tds:Service><tds:Namespace>http://www.onvif.org/ver10/media/wsdl</tds:Namespace><tds:XAddr>http://cam/media</tds:XAddr>"
                + "<tds:Capabilities><trt:Capabilities><trt:ProfileCapabilities MaximumNumberOfProfiles=\"4\"/>"
                + "<trt:StreamingCapabilities RTPMulticast=\"true\"/></trt:Capabilities></tds:Capabilities></tds:Service>"
                + "<tds:Service><tds:Namespace>http://www.onvif.org/ver10/events/wsdl</tds:Namespace><tds:XAddr>http://cam/events</tds:XAddr>"
                + "<tds:Capabilities><tev:Capabilities WSPullPointSupport=\"" + pullPoint + "\" WSSubscriptionPolicySupport=\"false\"/>"
                + "</tds:Capabilities></tds:Service>"
                + "<tds:Service><tds:Namespace>http://www.onvif.org/ver10/recording/wsdl</tds:Namespace>"
                + "<tds:XAddr>http://cam/recording</tds:XAddr></tds:Service>"
                + "</tds:GetServicesResponse>";
    }
}
