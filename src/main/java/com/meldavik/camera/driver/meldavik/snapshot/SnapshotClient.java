/*
 * Fetches a JPEG snapshot from a camera in two HTTP steps. getSnapshot first sends a StreamQuery
 * over SOAP to the stream-discovery path on the device's address and port. It then picks a
 * snapshot URI: a JPEG connection URL from the response if one exists, otherwise a CGI URL built
 * from the channel suffix of the discovery path for NET55 models, otherwise a fixed jpeg path. The
 * same JAX-RS client and optional credentials serve both requests, and failures surface as
 * DriverException.
 */
package com.meldavik.camera.driver.meldavik.snapshot;

import com.google.common.base.Strings;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.meldavik.util.SoapService;
import com.meldavik.camera.driver.util.SnapshotUtil;
import com.meldavik.schemas.service.streamdiscovery._1.ConnectionURL;
import com.meldavik.schemas.service.streamdiscovery._1.StreamQuery;
import com.meldavik.schemas.service.streamdiscovery._1.StreamQueryResponse;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.UriBuilder;

/**
 * Service client for device snapshots.
 */
public class SnapshotClient
{

    /**
     * Matched case-insensitively against each connection's MIME type, so IMAGE/JPEG also
     * qualifies.
     */
    private static final String SNAPSHOT_MIME_TYPE = "image/jpeg";
    /**
     * Captures the digits that follow a hyphen at the very end of the discovery path; for a path
     * ending in -2, group 1 is 2.
     */
    private static final Pattern NET55_URL_PATTERN = Pattern.compile("-(\\d+)$");

    /**
     * Set only by the constructor; address, port and discovery path supply the host part of the
     * discovery URI and of both fallback snapshot URIs.
     */
    private InetAddress ipAddress;
    private int servicePort;
    private String streamDiscoveryUrl;
    private Optional<Credentials> credentials;
    private String modelName;

    /** JAX-RS client used for the service and snapshot requests. */
    private Client jaxRsClient;

    /**
     * Builds an endpoint to handle snapshot requests.
     *
     * @param ipAddress address of the host
     * @param servicePort service port
     * @param streamDiscoveryUrl the end points that can be used to start a snapshot
     * @param credentials to use in the service request
     * @param modelName model name
     * @param jaxRsClient JAX-RS client to use
     */
    public SnapshotClient(InetAddress ipAddress,
                           int servicePort,
                           String streamDiscoveryUrl,
                           Optional<Credentials> credentials,
                           String modelName,
                           Client jaxRsClient) {
        this.ipAddress = ipAddress;
        this.servicePort = servicePort;
        this.streamDiscoveryUrl = streamDiscoveryUrl;
        this.credentials = credentials;
        this.modelName = modelName;
        this.jaxRsClient = jaxRsClient;
    }

    /**
     * Retrieves a snapshot from the device.
     *
     * @return snapshot binary data
     */
    public ByteBuffer getSnapshot() {
        // An empty path is rejected before any request is made; the path must not be null, since
        // isEmpty is called on it directly.
        if (this.streamDiscoveryUrl.isEmpty()) {
            throw new DriverException("Missing stream discvoery control URL.");
        }

        URI endpointUrl = UriBuilder.fromPath(streamDiscoveryUrl).scheme("http")
                .host(ipAddress.getHostAddress()).port(servicePort).build();
        SoapService streamDiscoveryService = new SoapService(jaxRsClient, endpointUrl, this.credentials);

        StreamQueryResponse streamQueryResponse = streamDiscoveryService.execute(new StreamQuery(), StreamQueryResponse.class);
        // Entries with a null or empty MIME type are skipped; findAny gives no ordering promise,
        // so with several JPEG entries any one of them may be chosen.
        Optional<ConnectionURL> connectionUrl = streamQueryResponse.getConnectionList().getConnectionURL().stream()
                .filter(s -> !Strings.isNullOrEmpty(s.getMimeType()) && s.getMimeType().equalsIgnoreCase(SNAPSHOT_MIME_TYPE))
                .findAny();

        URI snapshotUri;
        if (connectionUrl.isPresent()) {
            try {
                // The device-supplied address is used as given, and a malformed one is rethrown
                // wrapped in DriverException.
                snapshotUri = new URI(connectionUrl.get().getAddress());
            } catch (URISyntaxException e) {
                throw new DriverException(e);
            }
        // NET55 .../cgi-bin/jpeg.fcgi?chno=<channel index>&q=8&api=raw
        } else  if (this.modelName.startsWith("NET55")) {
            Matcher matcher = NET55_URL_PATTERN.matcher(this.streamDiscoveryUrl);

            if (matcher.find()) {
                // The suffix is read as one-based and chno as zero-based, so a path ending in -2
                // yields chno=1; a suffix too large for int makes parseInt throw
                // NumberFormatException.
                int channelIndex = Integer.parseInt(matcher.group(1)) - 1;
                snapshotUri = UriBuilder.fromPath("/cgi-bin/jpeg.fcgi").scheme("http")
                        .host(ipAddress.getHostAddress()).port(servicePort)
                        .queryParam("chno", channelIndex).queryParam("q", 8).queryParam("api", "raw").build();
            } else {
                throw new DriverException("Failed to determine channel number.");
            }
        } else {
            snapshotUri = UriBuilder.fromPath("jpeg").scheme("http")
            .host(ipAddress.getHostAddress()).port(servicePort).build();
        }

        // SnapshotUtil performs the actual image request with the same credentials and client.
        return SnapshotUtil.getSnapshot(snapshotUri, this.credentials, this.jaxRsClient);
    }
}
