/*
 * Asks a device's ONVIF media service for the RTSP stream address of a profile. It builds a
 * GetStreamUri request with UDP transport and an RTP unicast or RTP multicast stream type. The
 * unicast path sends the request unconditionally and lets failures propagate. The multicast path
 * first checks the caller's support flag and the profile's encoder multicast settings, and turns
 * any failure into null with a warning. Both paths convert the returned MediaUri through a shared
 * helper, which yields null when the response carries none.
 */
package com.meldavik.camera.driver.onvif;

import com.meldavik.camera.onvif.soap.OnvifService;

import java.net.URI;

import org.onvif.ver10.media.wsdl.GetStreamUri;
import org.onvif.ver10.media.wsdl.GetStreamUriResponse;
import org.onvif.ver10.schema.MediaUri;
import org.onvif.ver10.schema.MulticastConfiguration;
import org.onvif.ver10.schema.Profile;
import org.onvif.ver10.schema.StreamSetup;
import org.onvif.ver10.schema.StreamType;
import org.onvif.ver10.schema.Transport;
import org.onvif.ver10.schema.TransportProtocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RtspUriUtil {

    private static final Logger LOG = LoggerFactory.getLogger(RtspUriUtil.class);

    /**
     * Private constructor, since only the static methods are meant to be used.
     */
    private RtspUriUtil() {

    }

    public static URI getUnicastUri(Profile profile, OnvifService mediaService) {
        Transport transport = new Transport();
        transport.setProtocol(TransportProtocol.UDP);
        StreamSetup streamSetup = new StreamSetup();
        streamSetup.setStream(StreamType.RTP_UNICAST);
        streamSetup.setTransport(transport);

        GetStreamUri gsu = new GetStreamUri();
        gsu.setStreamSetup(streamSetup);
        gsu.setProfileToken(profile.getToken());

        // Failures from execute, or from parsing a malformed URI string, are not caught here and
        // reach the caller.
        GetStreamUriResponse gsur = mediaService.execute(gsu,
            "http://www.onvif.org/ver10/media/wsdl/GetStreamUri",
            GetStreamUriResponse.class);

        return getMediaUri(gsur.getMediaUri());
    }

    public static URI getMulticastUri(Profile profile,
            OnvifService mediaService, Boolean isRtpMulticastSupported) {
        // Reading the multicast settings requires the profile to carry a video encoder
        // configuration.
        MulticastConfiguration multicastConfig = profile.getVideoEncoderConfiguration().getMulticast();
        // The endpoint is used only to name the device host in log messages.
        URI uri = mediaService.getServiceEndpoint();

        // Checks if the device reports Multicast support
        // and has a valid Multicast configuration before
        // issuing a GetStreamUri request
        if (isRtpMulticastSupported &&
            containsValidMulticastConfig(multicastConfig)) {
            Transport transport = new Transport();
            transport.setProtocol(TransportProtocol.UDP);
            StreamSetup streamSetup = new StreamSetup();
            streamSetup.setStream(StreamType.RTP_MULTICAST);
            streamSetup.setTransport(transport);
            try {
                GetStreamUri gsu = new GetStreamUri();
                gsu.setStreamSetup(streamSetup);
                gsu.setProfileToken(profile.getToken());

                GetStreamUriResponse gsur = mediaService.execute(gsu,
                    "http://www.onvif.org/ver10/media/wsdl/GetStreamUri",
                    GetStreamUriResponse.class);

                return getMediaUri(gsur.getMediaUri());
            } catch (Exception e) {
                LOG.warn("Unable to retrieve RTSP Multicast uri from '{}', multicast not supported",
                        uri.getHost());
                return null;
            }
        }

        // Reached when the support flag is false or the multicast settings fail the check; the
        // null result tells the caller that no multicast URI is available.
        LOG.warn("Device '{}' does not support RTP multicast streaming", uri.getHost());

        return null;
    }

    static boolean containsValidMulticastConfig(MulticastConfiguration config) {
        return config != null &&
            config.getAddress() != null &&
            config.getAddress().getIPv4Address() != null &&
            config.getPort() != 0 &&
            !config.getAddress().getIPv4Address().equals("0.0.0.0");
    }

    private static URI getMediaUri(MediaUri uri) {
        if (uri == null) {
            return null;
        }
        // URI.create throws IllegalArgumentException on a malformed string instead of returning
        // null.
        return URI.create(uri.getUri());
    }
}
