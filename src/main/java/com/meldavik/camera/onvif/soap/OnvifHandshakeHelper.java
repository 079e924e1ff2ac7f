/*
 * Finds a camera's ONVIF device-management endpoint and measures how far its clock is from the
 * local one. probeForEntryPoint sends one WS-Discovery Probe for NetworkVideoTransmitter directly
 * to the device over UDP, reads a single reply and picks one of the advertised addresses.
 * getEndpointOrDefault falls back to the conventional /onvif/device_service URL when probing finds
 * nothing. calculateDeviceTimeOffset asks the device for its date and time through an
 * OnvifService, retries with HTTP authentication after a fault or an unauthorized reply, and
 * returns the device's lag behind local UTC in seconds.
 */
package com.meldavik.camera.onvif.soap;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.vms.soap.Soap12FaultException;
import com.meldavik.vms.soap.Soap12Request;
import com.meldavik.vms.soap.SoapUnauthorizedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URI;
import java.util.Optional;
import java.util.UUID;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;
import org.joda.time.Seconds;
import org.onvif.ver10.device.wsdl.GetSystemDateAndTime;
import org.onvif.ver10.device.wsdl.GetSystemDateAndTimeResponse;
import org.onvif.ver10.schema.Date;
import org.onvif.ver10.schema.DateTime;
import org.onvif.ver10.schema.SystemDateTime;
import org.onvif.ver10.schema.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlsoap.schemas.ws._2005._04.discovery.ObjectFactory;
import org.xmlsoap.schemas.ws._2005._04.discovery.ProbeMatchType;
import org.xmlsoap.schemas.ws._2005._04.discovery.ProbeMatchesType;
import org.xmlsoap.schemas.ws._2005._04.discovery.ProbeType;

/**
 * Implements a partial exchange between camera and driver
 */
public class OnvifHandshakeHelper {
    private static final Logger LOG = LoggerFactory.getLogger(OnvifHandshakeHelper.class);
    private static final String ONVIF_DEVICEMNGT_URI_FMT = "http://%s/onvif/device_service";
    /**
     * The standard WS-Discovery UDP port.
     */
    private static final int PORT = 3702;
    /**
     * Milliseconds; used both as the socket receive timeout and as the reachability timeout for
     * each candidate address.
     */
    private static final int TIMEOUT = 500;
    /**
     * Large enough for any UDP datagram payload, so a reply is never cut short.
     */
    private static final int MAX_PACKET_SIZE = 65536;
    private static final String DISCOVERY_ACTION = "http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe";
    private static final String DISCOVERY_TO = "urn:schemas-xmlsoap-org:ws:2005:04:discovery";

	/**
	 * Limits the probe to devices that report the ONVIF NetworkVideoTransmitter type.
	 */
	private static final QName ONVIF_DISCOVERY_TYPE = new QName("http://www.onvif.org/ver10/network/wsdl", "NetworkVideoTransmitter", "onvif");

    private OnvifHandshakeHelper(){}

    static Optional<URI> probeForEntryPoint(InetAddress address) {
        Optional<URI> uriOpt = Optional.empty();
        // Connecting the socket limits it to exchanging datagrams with this address and port, so
        // replies from other hosts are not received.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT);
            socket.connect(address, PORT);
            ProbeType probe = new ProbeType();
            probe.getTypes().add(ONVIF_DISCOVERY_TYPE);
            ObjectFactory of = new ObjectFactory();
            JAXBElement<ProbeType> probeWrapper = of.createProbe(probe);
            UUID messageId = UUID.randomUUID();
            // Uses the 2005/04 WS-Addressing headers, which match the 2005/04 discovery namespace
            // of the probe; each probe gets a random message ID.
            Soap12Request wsDiscoveryRequest = Soap12Request.createRequest(probeWrapper)
                    .setOldWSAddressingAction(DISCOVERY_ACTION)
                    .setOldWSAddressingMessageId(messageId.toString())
                    .setOldWSAddressingTo(DISCOVERY_TO);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            wsDiscoveryRequest.toStream(bos);
            byte[] probeMessageBytes = bos.toByteArray();
            DatagramPacket packet = new DatagramPacket(probeMessageBytes, probeMessageBytes.length);
            socket.send(packet);

            byte[] buf = new byte[MAX_PACKET_SIZE];
            packet = new DatagramPacket(buf, buf.length);
            // Reads one reply only; if none arrives within TIMEOUT, the exception is caught below
            // and the result stays empty.
            socket.receive(packet);
            // Parses only the bytes actually received, not the whole buffer.
            ByteArrayInputStream bis = new ByteArrayInputStream(buf, 0, packet.getLength());
            ProbeMatchesType probeMatches = wsDiscoveryRequest.parseResponseStream(ProbeMatchesType.class, bis);
            for( ProbeMatchType probeMatch : probeMatches.getProbeMatch()) {
                for (String addr : probeMatch.getXAddrs()) {
                    URI candidate = URI.create(addr);
                    //Going to filter out any devices trying to identify themselves as a 169 address.
                    if(candidate.getHost().startsWith("169.254")){
                        continue;
                    }
                    try {
                        // Resolution or reachability errors affect only this address; they are
                        // logged and the loop moves on to the next one.
                        InetAddress ip = InetAddress.getByName(candidate.getHost());
                        if (ip instanceof Inet4Address && ip.isReachable(TIMEOUT)) {
                            //TODO: Check that the candidate works to return the entry point, not the ip of the device.
                            uriOpt = Optional.of(candidate);
                            if (candidate.getScheme().equals("http")) {
                                return Optional.of(candidate);
                            }
                        }
                    } catch (Exception e1) {
                        LOG.trace("Failed parsing IP: {}", addr, e1);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in sending, receiving or parsing is logged at trace level, and the best
            // candidate found so far, or empty, is returned.
            LOG.trace("probe for entry point failed", e);
        }
        return uriOpt;
    }

    public static String getDefaultEndpoint(InetAddress addr) {
        return String.format(ONVIF_DEVICEMNGT_URI_FMT, addr.getHostAddress());
    }

    public static String getEndpointOrDefault(InetAddress addr) {
        return probeForEntryPoint(addr)
                .map(URI::toString)
                .orElse(getDefaultEndpoint(addr));
    }

    public static int calculateDeviceTimeOffset(OnvifService deviceService) {
        GetSystemDateAndTime gsdt = new GetSystemDateAndTime();
        GetSystemDateAndTimeResponse gsdtr;
        try {
            // The first attempt goes through OnvifService.execute, which adds a WS-Security header
            // when credentials exist.
            gsdtr = deviceService.execute(gsdt, "http://www.onvif.org/ver10/device/wsdl/GetSystemDateAndTime", GetSystemDateAndTimeResponse.class);
        } catch (Soap12FaultException | SoapUnauthorizedException e) {
            LOG.trace("First attempt to get system time failed.", e);
            // Without credentials there is no other way to authenticate, so the original exception
            // is rethrown.
            if (!deviceService.getCredentials().isPresent()) {
                throw e;
            }
			try {
				Credentials credentials = deviceService.getCredentials().get();
				// Builds the request directly instead of using OnvifService.execute, so it carries
				// HTTP authentication and no WS-Security header, and is sent to the same client
				// and endpoint.
				Soap12Request request = Soap12Request.createRequest(gsdt)
						.setHttpAuthentication(credentials.getUser(), credentials.getPassword())
						.setSOAPAction("http://www.onvif.org/ver10/device/wsdl/GetSystemDateAndTime");

				gsdtr = request.execute(GetSystemDateAndTimeResponse.class,
						deviceService.getJaxRsClient(),
						deviceService.getServiceEndpoint());
            } catch (Exception e1) {
            	LOG.trace("Attempt to get system time with HTTP auth failed. Giving up.", e1);
				// Rethrows the first exception, not the retry's, so the caller sees why the
				// original request failed.
				throw e;
			}
		}

		SystemDateTime systemDateAndTime = gsdtr.getSystemDateAndTime();
        if (systemDateAndTime == null) {
            // A reply with no date and time gives an offset of 0.
            return 0;
        }
        DateTime utcDateTime = systemDateAndTime.getUTCDateTime();
        DateTime localDateTime = systemDateAndTime.getLocalDateTime();

        // Starts from the current UTC time, so any part the device leaves out keeps its local
        // value; for example, a missing date keeps today's date.
        MutableDateTime systemTime = new MutableDateTime(DateTimeZone.UTC);

        if (utcDateTime != null && utcDateTime.getTime() != null) {
            if (utcDateTime.getDate() != null) {
                Date date = utcDateTime.getDate();
                systemTime.setDate(date.getYear(), date.getMonth(), date.getDay());
            }

            Time time = utcDateTime.getTime();
            systemTime.setTime(time.getHour(), time.getMinute(), time.getSecond(), 0);
        } else if(localDateTime != null && localDateTime.getTime() != null) {
            if (localDateTime.getDate() != null) {
                Date date = localDateTime.getDate();
                systemTime.setDate(date.getYear(), date.getMonth(), date.getDay());
            }

            Time time = localDateTime.getTime();
            systemTime.setTime(time.getHour(), time.getMinute(), time.getSecond(), 0);
        }

        // figure out the time difference
        return Seconds.secondsBetween(systemTime, org.joda.time.DateTime.now(DateTimeZone.UTC)).getSeconds();
	}

}
