/*
 * Makes two stateless choices from one TransportPreference when setting up an RTSP stream: the
 * endpoint URI to connect to, and the TransportCoercion to request. The two methods share no state
 * and can be called in either order.
 */
package com.meldavik.camera.driver.rtsp;

import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.rtsp.RtspStreamer.TransportCoercion;

import java.net.URI;
import java.util.Optional;

/**
 * Turns a transport preference into the RTSP endpoint to use and the way to ask for transport.
 * A null preference counts as no preference.
 */
public final class RtspTransportHelper {

    private RtspTransportHelper() {}

    /**
     * @return the multicast endpoint when multicast is preferred and there is one, else the unicast
     *         one, else whichever exists; null if neither does
     */
    public static URI selectRtspEndpoint(Optional<URI> unicast, Optional<URI> multicast, TransportPreference preference) {
        // Multicast is chosen here only when it is both preferred and present; a multicast
        // preference with no multicast endpoint falls through to unicast.
        if (preference == TransportPreference.MULTICAST && multicast.isPresent()) {
            return multicast.get();
        }
        // Fallback order is unicast, then multicast, then null. E.g. preference UNICAST with only
        // a multicast endpoint returns the multicast URI, so the result need not match the
        // preference. A null preference also lands here.
        return unicast.orElse(multicast.orElse(null));
    }

    /**
     * A device that supports coercion is asked for the preferred transport whatever its endpoint
     * offers; any other follows what the endpoint describes.
     */
    public static TransportCoercion selectTransportCoercionMethod(TransportPreference preference, boolean coercionSupported) {
        // The null check comes before the switch because switching on a null enum reference throws
        // NullPointerException.
        if (!coercionSupported || preference == null) {
            return TransportCoercion.NONE;
        }
        switch (preference) {
            case MULTICAST:
                return TransportCoercion.MULTICAST;
            case UNICAST:
                return TransportCoercion.UNICAST;
            // Any constant other than MULTICAST and UNICAST asks for no coercion.
            default:
                return TransportCoercion.NONE;
        }
    }
}
