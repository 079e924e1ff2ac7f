package com.meldavik.camera.driver.util;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.util.http.HttpClientUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.Optional;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

public class SnapshotUtil {

    private SnapshotUtil() {}

    /**
     * Get a snapshot from the snapshot uri that contains given parameters.
     *
     * @param snapshotUriString It is in the format http://<host>/onvif/snapshot?channel=1&subtype=0, host = <hostIp>:<port>
     * @param credentials to log in the host
     * @param httpClient to send request for image bytes
     * @return snapshot as ByteBuffer
     * @throws URISyntaxException
     */
    public static ByteBuffer getSnapshot(
        String snapshotUriString,
        Optional<Credentials> credentials,
        Client httpClient
    ) throws URISyntaxException {
        // A malformed string throws URISyntaxException to the caller. HTTP failures throw
        // DriverException instead.
        URI snapshotUri = new URI(snapshotUriString);
        return getSnapshot(snapshotUri, credentials, httpClient);
    }

    /**
     * Get a snapshot from the snapshot uri that contains given parameters.
     *
     * @param snapshotUri in the format http://<host>/onvif/snapshot?channel=1&subtype=0, host = <hostIp>:<port>
     * @param credentials to log in the host
     * @param httpClient to send request for image bytes
     * @return snapshot as ByteBuffer
     */
    public static ByteBuffer getSnapshot(
        URI snapshotUri,
        Optional<Credentials> credentials,
        Client httpClient
    ) {
        Invocation.Builder builder = httpClient.target(snapshotUri).request();
        // With empty credentials the request is sent without authentication properties.
        HttpClientUtil.addAuthentication(builder, credentials);

        return getSnapshot(builder, snapshotUri);
    }

    private static ByteBuffer getSnapshot(Invocation.Builder request, URI snapshotUri) {
        Response response = null;
        try {
            response = request.get();
            // Any non-2xx status is rejected, including redirects.
            if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
                throw new DriverException(String.format(
                        "Get snapshot from %s returned HTTP status %d",
                        snapshotUri,
                        response.getStatus()));
            } else if (response.getMediaType() == null || !response.getMediaType().getType().equals("image")) {
                throw new DriverException(
                    "HTTP call to get snapshot did not return an image, instead got content type: "
                        + (response.getMediaType() != null ? response.getMediaType().toString() : "null"));
            }

            // The whole body is read into memory before wrapping.
            return ByteBuffer.wrap(response.readEntity(byte[].class));
        } finally {
            // response stays null if get() threw. Closing on every path releases the connection.
            if (response != null) {
                response.close();
            }
        }
    }
}
