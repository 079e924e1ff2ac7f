/*
 * Checks the two pure choices RtspTransportHelper makes. The first chooses which RTSP endpoint to
 * use from the unicast and multicast URIs and the transport preference. The second chooses how a
 * stream's transport is coerced, given the preference and whether the device supports coercion.
 */
package com.meldavik.camera.driver.rtsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.rtsp.RtspStreamer.TransportCoercion;

import java.net.URI;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class RtspTransportHelperTest {

    private static final Optional<URI> UNICAST = Optional.of(URI.create("rtsp://127.0.0.21/unicast"));
    private static final Optional<URI> MULTICAST = Optional.of(URI.create("rtsp://127.0.0.21/multicast"));

    @Test
    void picksTheMulticastEndpointOnlyWhenPreferredAndPresent() {
        // The multicast URI wins only under a MULTICAST preference. UNICAST, DEFAULT and a null
        // preference all lead to the unicast URI.
        assertEquals(MULTICAST.get(), RtspTransportHelper.selectRtspEndpoint(UNICAST, MULTICAST, TransportPreference.MULTICAST));
        assertEquals(UNICAST.get(), RtspTransportHelper.selectRtspEndpoint(UNICAST, MULTICAST, TransportPreference.UNICAST));
        assertEquals(UNICAST.get(), RtspTransportHelper.selectRtspEndpoint(UNICAST, MULTICAST, null));
        // A missing preferred endpoint falls back to the other one in both directions, and when
        // both are empty the result is null rather than an exception.
        assertEquals(UNICAST.get(), RtspTransportHelper.selectRtspEndpoint(UNICAST, Optional.empty(), TransportPreference.MULTICAST));
        assertEquals(MULTICAST.get(), RtspTransportHelper.selectRtspEndpoint(Optional.empty(), MULTICAST, TransportPreference.UNICAST));
        assertNull(RtspTransportHelper.selectRtspEndpoint(Optional.empty(), Optional.empty(), TransportPreference.DEFAULT));
    }

    @Test
    void coercesOnlyDevicesThatSupportIt() {
        // Coercion follows the preference only when the device supports it. DEFAULT or a null
        // preference gives NONE, and so does any preference on a device without support.
        assertEquals(TransportCoercion.MULTICAST, RtspTransportHelper.selectTransportCoercionMethod(TransportPreference.MULTICAST, true));
        assertEquals(TransportCoercion.UNICAST, RtspTransportHelper.selectTransportCoercionMethod(TransportPreference.UNICAST, true));
        assertEquals(TransportCoercion.NONE, RtspTransportHelper.selectTransportCoercionMethod(TransportPreference.DEFAULT, true));
        assertEquals(TransportCoercion.NONE, RtspTransportHelper.selectTransportCoercionMethod(null, true));
        assertEquals(TransportCoercion.NONE, RtspTransportHelper.selectTransportCoercionMethod(TransportPreference.MULTICAST, false));
    }
}
