package com.meldavik.camera.driver.util;

import com.meldavik.camera.driver.util.http.ResponseUtil;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfRootDevice;

import java.net.URI;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;

import org.glassfish.jersey.client.ClientProperties;

/**
 * close() does nothing because the Client is not owned. The caller must close it.
 */
public class UPnPDeviceDescriptionClient implements AutoCloseable {

    private Client client;
    private URI locationUri;
    /**
     * Null means no per-request override, so the Client's own timeouts apply. Only the
     * six-argument constructor sets these.
     */
    private Long connectTimeoutMillis = null;
    private Long readTimeoutMillis = null;

    /**
     * Instantiates a new instance of the client for getting a UPnP device description.
     * This does not take ownership of the client and the caller is responsible for
     * clean up.
     *
     * @param location the location for the device description XML file
     * @param client the Jersey web client
     */
    public UPnPDeviceDescriptionClient(URI location, Client client) {
        locationUri = Objects.requireNonNull(location);
        // The client is not null-checked here. A null client only fails when
        // getDeviceDescription() runs.
        this.client = client;
    }

    /**
     * Instantiates a new instance of the client for getting a UPnP device description.
     * This does not take ownership of the client and the caller is responsible for
     * clean up.
     *
     * @param location the location for the device description XML file
     * @param client the Jersey web client
     * @param timeout the connect and read timeout value
     * @param timeoutUnit the timeout value units
     */
    public UPnPDeviceDescriptionClient(URI location, Client client, long timeout, TimeUnit timeoutUnit) {
        // The same value is used for both connect and read timeouts.
        this(location, client, timeout, timeoutUnit, timeout, timeoutUnit);
    }

    /**
     * Instantiates a new instance of the client for getting a UPnP device description.
     * This does not take ownership of the client and the caller is responsible for
     * clean up.
     *
     * @param location the location for the device description XML file
     * @param client the Jersey web client
     * @param connectTimeout connect timeout value
     * @param connectTimeoutUnit connect timeout value units
     * @param readTimeout read timeout value
     * @param readTimeoutUnit read timeout value units
     */
    public UPnPDeviceDescriptionClient(
        URI location,
        Client client,
        long connectTimeout,
        TimeUnit connectTimeoutUnit,
        long readTimeout,
        TimeUnit readTimeoutUnit
    ) {
        this.locationUri = Objects.requireNonNull(location);
        this.client = client;
        // toMillis truncates, so 1500 microseconds becomes 1 ms and anything under 1 ms becomes 0.
        this.connectTimeoutMillis = connectTimeoutUnit.toMillis(connectTimeout);
        this.readTimeoutMillis = readTimeoutUnit.toMillis(readTimeout);
    }

    @SuppressWarnings("squid:S1166")
    public DdfRootDevice getDeviceDescription() {
        try {
            Invocation.Builder builder = client.target(locationUri).request();
            if (connectTimeoutMillis != null) {
                builder.property(ClientProperties.CONNECT_TIMEOUT, connectTimeoutMillis);
            }
            if (readTimeoutMillis != null) {
                builder.property(ClientProperties.READ_TIMEOUT, readTimeoutMillis);
            }
            // The body is unmarshalled into DdfRootDevice. A non-2xx status surfaces as a
            // WebApplicationException, which is mapped below.
            return builder.get(DdfRootDevice.class);
        } catch (Exception e) {
            // Every failure, including connection and parsing errors, leaves as a DriverException
            // or one of its subtypes.
            throw ResponseUtil.toProperException(e);
        }
    }

    @Override
    public void close() throws Exception {}
}
