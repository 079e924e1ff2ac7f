/*
 * Sends SOAP 1.1 requests to one fixed endpoint through a caller-supplied JAX-RS client, adding
 * HTTP basic credentials when they are present. Each execute variant builds a Soap11Request from
 * the body, sets its SOAPAction, adds authentication and returns the response unmarshalled into
 * the requested class.
 */
package com.meldavik.camera.driver.meldavik.util;

import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.vms.soap.Soap11Request;

import java.net.URI;
import java.util.Optional;

import javax.ws.rs.client.Client;
import javax.xml.bind.annotation.XmlSchema;

public class SoapService {

    private final Client                        jaxRsClient;
    private final URI                           serviceEndpoint;
    private final Optional<Credentials>         credentials;

    /**
     * All three arguments must be non-null, so "no credentials" must be passed as
     * Optional.empty(); a null throws NullPointerException.
     */
    public SoapService(final Client jaxRsClient, final URI serviceEndpoint, final Optional<Credentials> credentials) {

        this.jaxRsClient = Preconditions.checkNotNull(jaxRsClient);
        this.serviceEndpoint = Preconditions.checkNotNull(serviceEndpoint);
        this.credentials = Preconditions.checkNotNull(credentials);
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

    private void addBasicAuthentication(Soap11Request request) {

        if (credentials.isPresent()) {
            request.setHttpAuthentication(credentials.get().getUser(), credentials.get().getPassword());
        }
    }

    /**
     * The body's package must carry an XmlSchema annotation, since its namespace forms the action.
     */
    private String getDefaultSoapAction(final Object body) {

        Class<?> bodyClass = body.getClass();
        XmlSchema xmlSchema = bodyClass.getPackage().getAnnotation(XmlSchema.class);
        char separator = xmlSchema.namespace().startsWith("http://") ? '/' : '#';
        return '"' + xmlSchema.namespace() + separator + bodyClass.getSimpleName() + '"';
    }

    public <T> T execute(final Object body, final Class<T> responseClass) {

        return execute(body, getDefaultSoapAction(body), responseClass);
    }

    public <T> T execute(final Object body, final String soapAction, final Class<T> responseClass) {

        Soap11Request request = Soap11Request.createRequest(body).setSOAPAction(soapAction);
        // Credentials are set on the request before it is sent, so they go with this call.
        addBasicAuthentication(request);

        return request.execute(responseClass, jaxRsClient, serviceEndpoint);
    }

    /**
     * This variant always uses the derived action; no explicit SOAPAction can be given alongside
     * timeouts.
     */
    public <T> T execute(final Object body, final Class<T> responseClass, final int connectTimeoutMillis,
            final int readTimeoutMillis) {

        Soap11Request request = Soap11Request.createRequest(body).setSOAPAction(getDefaultSoapAction(body));
        addBasicAuthentication(request);

        return request.execute(responseClass, jaxRsClient, serviceEndpoint, connectTimeoutMillis, readTimeoutMillis);
    }
}
