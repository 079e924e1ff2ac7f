/*
 * Gives a preset HTTP client builder and a helper that attaches credentials to a single request;
 * newBuilder returns a builder that callers can still change before building.
 */
package com.meldavik.camera.driver.util.http;

import com.meldavik.camera.driver.api.Credentials;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Invocation;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

public class HttpClientUtil {
    /**
     * Both timeouts are in milliseconds, since newBuilder passes them with TimeUnit.MILLISECONDS:
     * 5 seconds to connect and 20 seconds to read.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 20000;
    private static final int MAX_CONNECTIONS_PER_HOST = 5;
    /**
     * With the total set to Integer.MAX_VALUE, only the per-host limit of five connections bounds
     * the pool.
     */
    private static final int MAX_CONNECTIONS_TOTAL = Integer.MAX_VALUE;

    private HttpClientUtil() {}

    public static HttpClientBuilder newBuilder() {
        return HttpClientBuilder.newBuilder()
                .withConnectionTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .withReadTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .withBufferedRequestEntityProcessing()
                .withConnectionPoolLimits(MAX_CONNECTIONS_PER_HOST, MAX_CONNECTIONS_TOTAL)
                .threadSafe();
    }

    /**
     * Credentials are set as per-request properties, which a client built withHttpAuthentication
     * answers challenges with. Empty credentials leave the request unchanged.
     */
    public static void addAuthentication(Invocation.Builder request, Optional<Credentials> credentials) {
        if (credentials.isPresent()) {
            // credentials.get() is only reached when the Optional holds a value, so it never
            // throws here.
            request.property(HttpAuthenticationFeature.HTTP_AUTHENTICATION_USERNAME, credentials.get().getUser())
                    .property(HttpAuthenticationFeature.HTTP_AUTHENTICATION_PASSWORD, credentials.get().getPassword());
        }
    }
}
