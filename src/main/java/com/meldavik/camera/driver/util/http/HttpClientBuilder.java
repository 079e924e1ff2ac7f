package com.meldavik.camera.driver.util.http;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.jaxrs.xml.JacksonXMLProvider;
import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.Credentials;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.glassfish.jersey.apache.connector.ApacheClientProperties;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.RequestEntityProcessing;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

/**
 * Fluent builder for client.
 *
 */
public final class HttpClientBuilder {

    /**
     * Values are in milliseconds: 5 s to connect and 10 s to read, until the with*Timeout methods
     * replace them.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 10000;
    private PoolingHttpClientConnectionManager connectionManager;
    private ClientConfig config;

    private HttpClientBuilder() {
        // Kept as a field so withConnectionPoolLimits can change the same pool instance the config
        // refers to. Every client built from one builder shares this pool.
        this.connectionManager = new PoolingHttpClientConnectionManager();
        this.config = new ClientConfig()
                .register(MultiPartFeature.class)
                .connectorProvider(new ApacheConnectorProvider())
                .property(ApacheClientProperties.CONNECTION_MANAGER, connectionManager)
                .property(ClientProperties.CONNECT_TIMEOUT, CONNECTION_TIMEOUT)
                .property(ClientProperties.READ_TIMEOUT, READ_TIMEOUT)
                .property(ClientProperties.REQUEST_ENTITY_PROCESSING, RequestEntityProcessing.BUFFERED);
    }

    /**
     *
     * @return a new http client builder
     */
    public static HttpClientBuilder newBuilder() {
        return new HttpClientBuilder();
    }

    /**
     * Sets the connection timeout value for this client.
     * @param time count of timeout units
     * @param unit units (including granularity) of the given timeout
     * @return this builder
     */
    public HttpClientBuilder withConnectionTimeout(final long time, final TimeUnit unit) {
        Preconditions.checkNotNull(unit);
        // For example, 3 SECONDS is stored as 3000. TimeUnit.toMillis saturates at Long.MAX_VALUE
        // instead of overflowing.
        config.property(ClientProperties.CONNECT_TIMEOUT, unit.toMillis(time));
        return this;
    }

    /**
     * Sets the read timeout value for this client.
     * @param time count of timeout units
     * @param unit units (including granularity) of the given timeout
     * @return this builder
     */
    public HttpClientBuilder withReadTimeout(final long time, final TimeUnit unit) {
        Preconditions.checkNotNull(unit);
        config.property(ClientProperties.READ_TIMEOUT, unit.toMillis(time));
        return this;
    }

    /**
     * Sets the basic authentication credentials.
     * Setting authentication info must be done <em>after</em> setting entity processing or internal state will be wrong.
     * @param creds the credentials with which to authenticate, not null
     * @return this builder
     */
    public HttpClientBuilder withAuthentication(final Credentials creds) {
        Preconditions.checkNotNull(creds);

        final CredentialsProvider provider = new BasicCredentialsProvider();
        // AuthScope.ANY means these credentials are offered to every host, port and realm this
        // client talks to.
        provider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(creds.getUser(), creds.getPassword()));
        // The entity processing mode is read now, not at build time, so preemptive auth depends on
        // what was set before this call. The entity-processing setters refuse to run once a
        // credentials provider exists, which keeps this check from going stale.
        final RequestEntityProcessing entityProc = (RequestEntityProcessing) config.getProperty(ClientProperties.REQUEST_ENTITY_PROCESSING);

        config.property(ApacheClientProperties.CREDENTIALS_PROVIDER, provider);

        // if chunked, we need to allow preemptive auth
        if (entityProc == RequestEntityProcessing.CHUNKED) {
            config.property(ApacheClientProperties.PREEMPTIVE_BASIC_AUTHENTICATION, true);
        }

        return this;
    }

    /**
     * Sets the basic authentication credentials.
     * Setting authentication info must be done <em>after</em> setting entity processing or internal state will be wrong.
     * @param creds the optional credentials with which to authenticate
     * @return this builder
     */
    public HttpClientBuilder withAuthentication(final Optional<Credentials> creds) {
        // A null Optional fails here with NullPointerException. An empty one leaves any earlier
        // authentication settings unchanged.
        if (creds.isPresent()) {
            return withAuthentication(creds.get());
        } else {
            return this;
        }
    }

    /**
     * Answers Basic and Digest challenges with the credentials each request carries as the
     * HttpAuthenticationFeature username and password properties.
     * @return this builder
     */
    public HttpClientBuilder withHttpAuthentication() {
        config.register(HttpAuthenticationFeature.universalBuilder().build());
        return this;
    }

    /**
     * Enables xml support.
     * @param module an instance of XmlModule whith which to process Xml
     * @return this builder
     */
    public HttpClientBuilder withXmlSupport(final JacksonXmlModule module) {
        final JacksonXMLProvider provider = new JacksonXMLProvider();

        // A null module throws before any provider is registered, so the config is left untouched.
        final XmlMapper mapper = new XmlMapper(Objects.requireNonNull(module));
        mapper.registerModule(new GuavaModule());
        mapper.registerModule(new Jdk8Module());

        // Null values, empty strings, empty collections and absent Optionals are left out of
        // serialized XML.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);

        provider.setMapper(mapper);

        // Each call registers another XML provider on the same config.
        config.register(provider);
        return this;
    }

    /**
     * Enables chunked request entity processing.
     * Doing this means all outbound requests will have the Transfer-Encoding: chunked header set.
     * Setting entity processing must be done <em>before</em> setting auth info or internal state will be wrong.
     * @return this builder
     */
    public HttpClientBuilder withChunkedRequestEntityProcessing() {
        final Object obj = config.getProperty(ApacheClientProperties.CREDENTIALS_PROVIDER);
        // Throws IllegalStateException if withAuthentication already ran, because its
        // preemptive-auth decision would no longer match the new mode.
        Preconditions.checkState(obj == null, "Entity processing must set before setting authentication info");

        config.property(ClientProperties.REQUEST_ENTITY_PROCESSING, RequestEntityProcessing.CHUNKED);
        return this;
    }

    /**
     * Sets buffered request entity processing (the default).
     * This means all outbound requests will have an accurate Content-Length header.
     * Setting entity processing must be done <em>before</em> setting auth info or internal state will be wrong.
     * @return this builder
     */
    public HttpClientBuilder withBufferedRequestEntityProcessing() {
        final Object obj = config.getProperty(ApacheClientProperties.CREDENTIALS_PROVIDER);
        // Rejected after authentication even though buffered is the default, so both
        // entity-processing setters follow the same ordering rule.
        Preconditions.checkState(obj == null, "Entity processing must set before setting authentication info");

        config.property(ClientProperties.REQUEST_ENTITY_PROCESSING, RequestEntityProcessing.BUFFERED);
        return this;
    }

    /**
     * Disables cookies.
     * @return this builder
     */
    public HttpClientBuilder withCookiesDisabled() {
        config.property(ApacheClientProperties.DISABLE_COOKIES, true);
        return this;
    }

    /**
     * Disables preemptive basic auth.
     * @return this builder
     */
    public HttpClientBuilder withPreemptiveAuthenticationDisabled() {
        // The last write wins. Calling this before withAuthentication on a chunked builder has no
        // effect, because withAuthentication sets the flag back to true.
        config.property(ApacheClientProperties.PREEMPTIVE_BASIC_AUTHENTICATION, false);
        return this;
    }

    /**
     * Sets the limits of this builder's connection pool.
     * @param perHost maximum connections per host
     * @param total total connections
     * @return this builder
     */
    public HttpClientBuilder withConnectionPoolLimits(final int perHost, final int total) {
        connectionManager.setDefaultMaxPerRoute(perHost);
        connectionManager.setMaxTotal(total);
        return this;
    }

    /**
     * Same as withConnectionPoolLimits.
     * @param perHost maximum connections per host
     * @param total total connections
     * @return this builder
     */
    public HttpClientBuilder connectionPoolLimits(final int perHost, final int total) {
        return withConnectionPoolLimits(perHost, total);
    }

    /**
     * Clients of this builder are always safe to share between threads, since every one uses a
     * pooling connection manager; this only says so.
     * @return this builder
     */
    public HttpClientBuilder threadSafe() {
        return this;
    }

    /**
     * @return a new jersey client
     */
    public Client build() {
        return JerseyClientBuilder.newBuilder().withConfig(config).build();
    }

}
