/*
 * Sends SOAP 1.2 requests to one fixed endpoint through the supplied JAX-RS client, adding HTTP
 * authentication when credentials are present. The two execute overloads differ only in whether
 * the request is built from a body object or passed in prebuilt. Both apply credentials first,
 * then cast the result to the requested type without a check.
 */
package com.meldavik.camera.driver.axis.event.api;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.vms.soap.Soap12Request;

import java.net.URI;
import java.util.Optional;

import javax.ws.rs.client.Client;

public class SoapService {

    private final Client jaxRsClient;
    private final URI serviceEndpoint;
    private final Optional<Credentials> credentials;

    public SoapService(Client jaxRsClient, URI serviceEndpoint, Optional<Credentials> credentials) {
        this.jaxRsClient = jaxRsClient;
        this.serviceEndpoint = serviceEndpoint;
        this.credentials = credentials;
    }

    public Client getJaxRsClient() {
        return jaxRsClient;
    }

    public URI getServiceEndpoint() {
        return serviceEndpoint;
    }

    public Optional<Credentials> getCredentials() {
        return credentials;
    }

    /**
     * The credentials Optional itself must be non-null. When it is empty, the request is sent
     * without authentication.
     */
    private void addBasicAuthentication(final Soap12Request request) {
        if (credentials.isPresent()) {
            request.setHttpAuthentication(credentials.get().getUser(), credentials.get().getPassword());
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T execute(Object body, Class<T> responseClass) {
        final Soap12Request request = Soap12Request.createRequest(body);

        // Add authentication (if required)
        addBasicAuthentication(request);

        // The cast is unchecked, so a response of another type shows up as ClassCastException
        // where the caller uses the result.
        return (T) request.execute(responseClass, jaxRsClient, serviceEndpoint);
    }

    /**
     * Sets authentication on the caller's request object itself, so that object keeps the
     * credentials if it is reused.
     */
    @SuppressWarnings("unchecked")
    public <T> T execute(Soap12Request request, Class<T> responseClass) {
        // Add authentication (if required)
        addBasicAuthentication(request);

        return (T) request.execute(responseClass, jaxRsClient, serviceEndpoint);
    }


}
