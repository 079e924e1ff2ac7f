/*
 * Ties one device service endpoint to its JAX-RS client, optional credentials and a shared clock
 * offset, and sends SOAP 1.2 requests to it. Every execute overload builds a Soap12Request or
 * takes one, adds a WS-Security username token through addWSAuthentication when credentials exist,
 * and posts it to the service endpoint. The endpoint-reference overload posts instead to the
 * reference's own address. The offset is an AtomicInteger read at each send, so updates made
 * through the shared instance after construction apply to later requests.
 */
package com.meldavik.camera.onvif.soap;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.util.ws.WsEndpointReference;
import com.meldavik.vms.soap.Soap12Request;
import com.meldavik.vms.soap.SoapAttachment;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.client.Client;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

public class OnvifService {

	private final Client jaxRsClient;
	private final URI serviceEndpoint;
	private final Optional<Credentials> credentials;
	/**
	 * Device clock offset in seconds; converted to milliseconds when authentication is added.
	 */
	private final AtomicInteger deviceTimeOffsetSeconds;
	
	public OnvifService(Client jaxRsClient, URI serviceEndpoint, Optional<Credentials> credentials,
			AtomicInteger deviceTimeOffsetSeconds) {
		super();
		this.jaxRsClient = jaxRsClient;
		this.serviceEndpoint = serviceEndpoint;
		this.credentials = credentials;
		this.deviceTimeOffsetSeconds = deviceTimeOffsetSeconds;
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
	 * Returns the stored instance itself, so setting it changes the offset used by every later
	 * request from this service.
	 */
	public AtomicInteger getDeviceTimeOffset() {
		return deviceTimeOffsetSeconds;
	}
	
	private void addWSAuthentication(Soap12Request request) {
		if (credentials.isPresent()) {
			// The offset is multiplied by 1000 as a long; for example, 30 seconds becomes 30000
			// ms.
			request.setWSAuthentication(credentials.get().getUser(), credentials.get().getPassword(), deviceTimeOffsetSeconds.get() * 1000L);
		}
	}
	
	public <T> T execute(Object body, String soapAction, Class<T> responseClass) {
		Soap12Request request = Soap12Request.createRequest(body).setSOAPAction(soapAction);
		addWSAuthentication(request);
		return request.execute(responseClass, jaxRsClient, serviceEndpoint);
	}

	public <T> T execute(Object body, String soapAction, Class<T> responseClass,
			int connectTimeoutMillis, int readTimeOutMillis) {
		Soap12Request request = Soap12Request.createRequest(body).setSOAPAction(soapAction);
		addWSAuthentication(request);
		return request.execute(responseClass, jaxRsClient, serviceEndpoint, connectTimeoutMillis, readTimeOutMillis);
	}
	
	/**
	 * Adds authentication to the caller's request object itself before sending it.
	 */
	public <T> T execute(Soap12Request request, Class<T> responseClass) {
		addWSAuthentication(request);
		return request.execute(responseClass, jaxRsClient, serviceEndpoint);
	}

	public <T> T execute(Soap12Request request, Class<T> responseClass,
			int connectTimeoutMillis, int readTimeOutMillis) {
		addWSAuthentication(request);
		return request.execute(responseClass, jaxRsClient, serviceEndpoint, connectTimeoutMillis, readTimeOutMillis);
	}

	public <T> T execute(Object body, String soapAction, Class<T> responseClass,
			List<SoapAttachment> responseAttachments) {
		Soap12Request request = Soap12Request.createRequest(body).setSOAPAction(soapAction);
		addWSAuthentication(request);
		return request.execute(responseClass, jaxRsClient, serviceEndpoint, responseAttachments);
	}

	/**
	 * Sends the request to a WS-Addressing endpoint reference, such as a pull-point subscription:
	 * posted to its address with the WS-Addressing 1.0 To, Action and MessageID headers and its
	 * reference parameters as header entries, waiting timeoutMillis for the answer. When
	 * nsContextOut is not null, each object read from the answer is put in it with the namespace
	 * declarations in scope at its element.
	 */
	public <T> T execute(Object body, String soapAction, WsEndpointReference target, Class<T> responseClass,
			int timeoutMillis, Map<Object, NamespaceContext> nsContextOut) {
		// Trimmed so that whitespace around the address in the reference does not make URI.create
		// fail.
		URI address = URI.create(target.getAddress().getUri().trim());
		Soap12Request request = Soap12Request.createRequest(body).setSOAPAction(soapAction)
				.addHeader(addressingHeader("To", address.toString()))
				.addHeader(addressingHeader("Action", soapAction))
				.addHeader(addressingHeader("MessageID", "urn:uuid:" + UUID.randomUUID()));
		// Copies each reference parameter element into the SOAP header, so the target can
		// identify, for example, which subscription the request is for.
		if (target.getReferencePrameters() != null) {
			target.getReferencePrameters().getElements().forEach(request::addHeader);
		}
		if (nsContextOut != null) {
			request.collectNamespaceContexts(nsContextOut);
		}
		addWSAuthentication(request);
		// The single timeout is used for both connecting and reading.
		return request.execute(responseClass, jaxRsClient, address, timeoutMillis, timeoutMillis);
	}

	private static JAXBElement<String> addressingHeader(String name, String value) {
		// Addressing headers are created in the WsEndpointReference.NS namespace with the wsa
		// prefix.
		return new JAXBElement<>(new QName(WsEndpointReference.NS, name, "wsa"), String.class, value);
	}
}
