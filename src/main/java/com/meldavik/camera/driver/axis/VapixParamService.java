/*
 * Reads parameter lists from an Axis camera's param.cgi over HTTP. The constructor fixes the
 * endpoint from the camera address and keeps the client and credentials. Each getParameters call
 * builds one authenticated text/plain GET and passes the response to ResponseUtil.
 */
package com.meldavik.camera.driver.axis;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.util.Parameters;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.meldavik.camera.driver.util.http.ResponseUtil;

import java.net.InetAddress;
import java.util.Optional;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.ResponseProcessingException;
import javax.ws.rs.client.WebTarget;

public class VapixParamService implements AutoCloseable {
    private Client client;
    private String endpoint;
    private Optional<Credentials> credentials;

    private static final String ENDPOINT_FMT = "http://%s/axis-cgi/param.cgi";

    public VapixParamService(InetAddress address, Optional<Credentials> creds, Client jaxRsClient) {
        this.client = Preconditions.checkNotNull(jaxRsClient);
        this.endpoint = String.format(ENDPOINT_FMT, Preconditions.checkNotNull(address).getHostAddress());
        this.credentials = creds;
    }

    public Parameters getParameters() {
        return getParameters(ImmutableList.of());
    }

    public Parameters getParameters(ImmutableList<String> groups) {
        WebTarget target = this.client.target(this.endpoint).queryParam("action", "list");

        // A null or empty list sends no group filter. Otherwise the groups are joined with commas
        // into a single value, so [A, B] becomes group=A,B.
        if (groups != null && !groups.isEmpty()) {
            target = target.queryParam("group", Joiner.on(',').join(groups));
        }

        Invocation.Builder invocationBuilder = target.request("text/plain");
        HttpClientUtil.addAuthentication(invocationBuilder, this.credentials);

        try {
            return ResponseUtil.getParams(invocationBuilder.get());
        } catch (ResponseProcessingException e) {
            // A 401 to a request without credentials comes as the authentication filter's
            // exception, not as a response.
            throw ResponseUtil.toProperException(e);
        }
    }

    @Override
    public void close() throws Exception {

    }
}
