/*
 * Issues the three GENA eventing requests (subscribe, renew, unsubscribe) through a JAX-RS Client
 * that the caller supplies. Each method builds a request with the custom HTTP method, sets
 * per-request Jersey connect and read timeouts, invokes it synchronously, closes the response and
 * treats only status 200 as success. subscribe yields the SID that renew and unsubscribe later
 * need, so it must run first.
 */
package com.meldavik.camera.driver.meldavik.gena;

import com.meldavik.camera.driver.meldavik.MeldavikDriverException;

import java.net.URI;
import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

public class GenaClient {

	/**
	 * Only static methods exist, so instances are blocked.
	 */
	private GenaClient() { }

	/**
	 * Sends a GENA SUBSCRIBE asking for a 600-second lease and returns the first SID header value.
	 * Any non-200 status or a missing SID throws MeldavikDriverException.
	 */
	public static String subscribe(URI service, URI callback, int connectTimeout, int readTimeout,
	                               Client client) {
		WebTarget target = client.target(service);

		Invocation.Builder builder =
		    target.request()
		        .header("TIMEOUT", "Second-600")
		        .header("CALLBACK", String.format("<%s>", callback.toString()))
		        .header("NT", "upnp:event")
		        .property("jersey.config.client.connectTimeout", connectTimeout)
		        .property("jersey.config.client.readTimeout", readTimeout);

		// build(String) is used because SUBSCRIBE is not a standard HTTP verb with its own builder
		// method.
		Response response = builder.build("SUBSCRIBE").invoke();

		int statusCode = response.getStatus();
		response.close();
		if (statusCode == 200) {
			// The new subscription id comes back in the SID header
			List<Object> values = response.getHeaders().get("SID");
			if (values != null && values.size() > 0) {
				return (String) values.get(0);
			}
		}

		throw new MeldavikDriverException("Failed to subscribe to " + service);
	}

	/**
	 * A renewal sends SUBSCRIBE with the existing SID and no CALLBACK or NT, extending the lease
	 * by another 600 seconds; failure returns false rather than throwing.
	 */
	public static boolean renew(URI service, String sid, int connectTimeout, int readTimeout,
	                               Client client) {
		WebTarget target = client.target(service);

		Invocation.Builder builder =
		    target.request()
		        .header("TIMEOUT", "Second-600")
		        .header("SID", sid)
		        .property("jersey.config.client.connectTimeout", connectTimeout)
		        .property("jersey.config.client.readTimeout", readTimeout);


		Response response = builder.build("SUBSCRIBE").invoke();

		int statusCode = response.getStatus();
		response.close();
		return statusCode == 200;
	}

	/**
	 * Cancels the subscription named by sid, returning true only for status 200.
	 */
	public static boolean unsubscribe(URI service, String sid, int connectTimeout, int readTimeout,
	                                  Client client) {
		WebTarget target = client.target(service);

		Invocation.Builder builder =
		    target.request()
		        .header("SID", sid)
		        .property("jersey.config.client.connectTimeout", connectTimeout)
		        .property("jersey.config.client.readTimeout", readTimeout);

		Response response = builder.build("UNSUBSCRIBE").invoke();

		int statusCode = response.getStatus();
		response.close();
		return statusCode == 200;
	}
}
