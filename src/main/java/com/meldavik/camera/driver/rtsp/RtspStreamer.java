/*
 * Drives one RTSP session from DESCRIBE to TEARDOWN. The constructor records the description's
 * controls and picks an aggregate URI. setup sends SETUP per track, reusing the session id from
 * the first reply and choosing unicast or multicast by the coercion. start sends PLAY and
 * schedules keep-alives at half the session timeout, and stop ends the keep-alives, sends TEARDOWN
 * with a bounded wait, and closes the connection and every UDP source. Public methods lock the
 * streamer; the keep-alive thread shares state with them only through volatile flags.
 */
package com.meldavik.camera.driver.rtsp;

import com.google.common.collect.ImmutableMap;
import com.google.common.net.HostAndPort;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.reception.UdpSource;
import com.meldavik.stargate.media.rtp.RtcpSenderReport;
import com.meldavik.stargate.media.rtsp.RtspRequestBuilder;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.RtspUtils;
import com.meldavik.stargate.media.rtsp.TransportParameters;
import com.meldavik.stargate.media.rtsp.TransportTypeEnum;
import com.meldavik.stargate.media.rtsp.client.RtspClient;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;
import com.meldavik.stargate.media.rtsp.client.RtspInterleavedPipelineAdapter;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.stargate.media.util.RtspControlUri.ControlType;

import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One RTSP session with a device. Construction connects and sends DESCRIBE, so the controls of
 * the session description are known at once, in its order. Each {@link #setup} sends SETUP for a
 * track and returns the pipeline that carries its RTP packets to a sink, while the track's RTCP
 * sender reports go to its clock. {@link #start()} sends PLAY and keeps the session alive;
 * {@link #stop()} tears it down.
 */
public class RtspStreamer {

    private static final Logger LOG = LoggerFactory.getLogger(RtspStreamer.class);
    /**
     * Used both as the wait for the keep-alive thread to end and as the TEARDOWN timeout, so stop
     * can block for about two seconds.
     */
    private static final long TEARDOWN_WAIT_MILLIS = 1000;

    /**
     * How the transport of each SETUP is chosen.
     */
    public enum TransportCoercion {
        /**
         * As the session description says: multicast for a track it gives a multicast group,
         * otherwise unicast.
         */
        NONE,
        /**
         * Unicast, even for a track the session description gives a multicast group.
         */
        UNICAST,
        /**
         * Multicast, even on a unicast endpoint; to the multicast ports given, if any.
         */
        MULTICAST
    }

    /**
     * Also gives the host for every UDP source, both unicast and multicast.
     */
    private final URI endpoint;
    private final RtspClient client;
    private final boolean disableRtspKeepAlives;
    private final TransportCoercion coercion;
    /**
     * The left value is the RTP port and the right one the RTCP port.
     */
    private final Optional<Pair<Integer, Integer>> multicastPorts;
    /**
     * The LinkedHashMap keeps description order. setupMulticast replaces a track's entry with the
     * group and port actually used, and because the key already exists, its position does not
     * change.
     */
    private final Map<URI, RtspControlUri> controlUris;
    /**
     * The target of PLAY, TEARDOWN, SET_PARAMETER and keep-alives: the session-level control if
     * the description has one, otherwise the base URI.
     */
    private final URI aggregateUri;
    /**
     * Every UDP source opened by any SETUP, so stop can shut them all down and the join and leave
     * methods reach each one.
     */
    private final List<UdpSource> udpSources = new ArrayList<>();

    /**
     * Null until a SETUP reply carries a session; every later request sends it.
     */
    private String sessionId;
    /**
     * Stays at 60 until a SETUP reply gives a timeout; start halves it to get the keep-alive
     * period.
     */
    private int sessionTimeoutSeconds = 60;
    /**
     * The next free interleaved channel: the first track asks for 0 and 1, the next for 2 and 3,
     * unless the device grants others.
     */
    private int nextInterleavedChannel = 0;
    private boolean multicast;
    private boolean started;
    private ScheduledExecutorService keepAlives;
    /**
     * Volatile because the keep-alive thread writes these flags, and isMulticastSessionHealthy
     * reads keepAliveFailed without the lock.
     */
    private volatile boolean keepAliveFailed;
    private volatile boolean keepAliveWithOptions;

    /**
     * @param credentials null if the device asks for none
     * @param multicastPorts the RTP and RTCP ports to ask for when multicast is coerced
     * @throws RtspClientException if the device cannot be reached or DESCRIBE fails
     */
    public RtspStreamer(URI endpoint,
                        Credentials credentials,
                        boolean disableTcpKeepAlives,
                        boolean disableRtspKeepAlives,
                        TransportCoercion coercion,
                        Optional<Pair<Integer, Integer>> multicastPorts) {
        this.endpoint = Objects.requireNonNull(endpoint, "No RTSP endpoint");
        this.disableRtspKeepAlives = disableRtspKeepAlives;
        this.coercion = Objects.requireNonNull(coercion);
        this.multicastPorts = multicastPorts;
        // Null credentials pass a null user and password; the last argument turns TCP keep-alives
        // on unless they were disabled.
        this.client = new RtspClient(endpoint,
                                     credentials == null ? null : credentials.getUser(),
                                     credentials == null ? null : credentials.getPassword(),
                                     !disableTcpKeepAlives);
        // If initialization, DESCRIBE or parsing throws, the client is closed before the exception
        // is rethrown, so a failed constructor leaves no connection open.
        try {
            client.inititialize();
            RtspResponse description = client.describe(endpoint);
            // The base URI resolves relative control URIs in the description.
            URI base = RtspUtils.selectBaseUri(description, endpoint);
            this.controlUris = new LinkedHashMap<>(RtspUtils.parseSessionDescriptionControlUris(description.getContentAsSdp(), base));
            // Takes the first control of type SESSION, otherwise the base URI: a description with
            // only per-track controls sends PLAY to the base.
            this.aggregateUri = controlUris.values().stream()
                                           .filter(c -> c.getControlType() == ControlType.SESSION)
                                           .map(RtspControlUri::getControlUri)
                                           .findFirst()
                                           .orElse(base);
        } catch (RuntimeException e) {
            client.close();
            throw e;
        }
        LOG.debug("Described {}: {}", endpoint, controlUris.values());
    }

    /**
     * @return the controls of the session description, in its order
     */
    public synchronized Map<URI, RtspControlUri> getControlUris() {
        // An unmodifiable view rather than a copy, so it also shows the entries that later
        // multicast setups rewrite.
        return Collections.unmodifiableMap(controlUris);
    }

    /**
     * Sends SETUP for one track. The pipeline returned is not started; its source gives the
     * track's RTP packets, each stamped with its arrival time, and ends in the given sink.
     */
    public synchronized Pipeline setup(RtspControlUri control, Sink sink, LiveRtpClock clock) {
        // A connection left idle since DESCRIBE may have been closed by the device.
        client.inititialize();
        // With NONE, a track whose description gives a multicast address goes multicast and any
        // other track goes unicast; UNICAST never chooses multicast.
        boolean wantMulticast = coercion == TransportCoercion.MULTICAST
                || (coercion == TransportCoercion.NONE && control.getHostAndPortOpt().isPresent());
        Pair<Source, Source> rtpAndRtcp = wantMulticast ? setupMulticast(control) : setupUnicast(control);
        // The left source of the pair carries RTP to the caller's sink, and the right one carries
        // RTCP to the sink that feeds sender reports to the clock.
        return Pipeline.builder()
                       .source(rtpAndRtcp.getLeft())
                       .sink(sink)
                       .source(rtpAndRtcp.getRight())
                       .sink(new SenderReportSink(clock))
                       .build();
    }

    /**
     * Sends PLAY for the whole session, then keeps the session alive unless that is disabled.
     */
    public synchronized void start() {
        // Carries the session id from the SETUP replies, so this call belongs after the setup
        // calls.
        client.sendRequest(new RtspRequestBuilder(RtspMethods.PLAY, aggregateUri)
                                   .session(sessionId)
                                   .header(RtspHeaderNames.RANGE.toString(), "npt=0.000-")
                                   .build());
        // Set before keep-alives are scheduled; from here on, isMulticastSessionHealthy checks the
        // connection and the keep-alive flag instead of returning true.
        started = true;
        if (!disableRtspKeepAlives) {
            // Half the timeout, but at least one second: the default 60 gives 30 s, and a timeout
            // of 1 gives 0, which is raised to 1.
            long period = Math.max(1, sessionTimeoutSeconds / 2);
            // A daemon thread, so a streamer that is never stopped does not keep the JVM alive.
            keepAlives = Executors.newSingleThreadScheduledExecutor(new DefaultThreadFactory("rtsp-keepalive", true));
            keepAlives.scheduleAtFixedRate(this::keepAlive, period, period, TimeUnit.SECONDS);
        }
    }

    /**
     * Sends TEARDOWN, waiting a moment for the answer, and closes the connection and the sockets.
     */
    public synchronized void stop() {
        try {
            if (keepAlives != null) {
                // Keep-alives stop first so none of them runs alongside the TEARDOWN; shutdownNow
                // interrupts one that is already running.
                keepAlives.shutdownNow();
                keepAlives.awaitTermination(TEARDOWN_WAIT_MILLIS, TimeUnit.MILLISECONDS);
            }
            if (sessionId != null && client.isConnected()) {
                // handle turns any failure or timeout into a null response, so join returns
                // instead of throwing; the outcome of the TEARDOWN is ignored.
                client.asyncRequest(new RtspRequestBuilder(RtspMethods.TEARDOWN, aggregateUri).session(sessionId).build(),
                                    TEARDOWN_WAIT_MILLIS, TimeUnit.MILLISECONDS)
                      .handle((response, error) -> response)
                      .join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Runs even when the wait is interrupted, so the connection and the sockets are always
            // released; the catch above restores the interrupt flag.
            client.close();
            udpSources.forEach(UdpSource::shutdown);
        }
    }

    public synchronized RtspResponse play(ImmutableMap<String, String> headers) throws RtspClientException {
        // Sends a further PLAY with the caller's headers on the aggregate URI and returns the
        // device's answer.
        RtspRequestBuilder request = new RtspRequestBuilder(RtspMethods.PLAY, aggregateUri).session(sessionId);
        headers.forEach(request::header);
        return client.sendRequest(request.build());
    }

    public synchronized RtspResponse setParamater(ImmutableMap<String, String> headers, Optional<String> body)
            throws RtspClientException {
        RtspRequestBuilder request = new RtspRequestBuilder(RtspMethods.SET_PARAMETER, aggregateUri).session(sessionId);
        headers.forEach(request::header);
        // The body, when present, is sent as text/parameters; without one, only the headers go
        // out.
        body.ifPresent(content -> request.content("text/parameters", content));
        return client.sendRequest(request.build());
    }

    public synchronized boolean isMulticast() {
        return multicast;
    }

    /**
     * @return false once the session has been started and its connection was lost or a keep-alive
     *         failed
     */
    public boolean isMulticastSessionHealthy() {
        // Only the started check holds the lock. The connection state and the volatile flag are
        // read outside it, so this check does not wait behind a slow locked call such as stop.
        synchronized (this) {
            if (!started) {
                return true;
            }
        }
        return client.isConnected() && !keepAliveFailed;
    }

    public synchronized void rejoinMulticastGroups() {
        // Applies to every UDP source this session opened, in the order they were set up.
        udpSources.forEach(UdpSource::joinGroups);
    }

    public synchronized void leaveMulticastGroups() {
        udpSources.forEach(UdpSource::leaveGroups);
    }

    /**
     * RTP over the RTSP connection, or over UDP if the device refuses that.
     */
    private Pair<Source, Source> setupUnicast(RtspControlUri control) {
        // Asks for the current channel and the one after it; the first track asks for 0 and 1.
        int channel = nextInterleavedChannel;
        try {
            TransportParameters granted = sendSetup(control, TransportParameters.builder()
                    .transportType(TransportTypeEnum.RTSP_INTERLEAVED)
                    .interleavedChannels(Pair.of(channel, channel + 1))
                    .build());
            // The device's answer wins, and the requested pair is used if it gives none. The next
            // track starts past the larger granted channel: a grant of 4 and 5 makes the next
            // track ask for 6 and 7.
            Pair<Integer, Integer> channels = granted.getInterleavedChannels().orElse(Pair.of(channel, channel + 1));
            nextInterleavedChannel = Math.max(channels.getLeft(), channels.getRight()) + 1;
            RtspInterleavedPipelineAdapter adapter = client.getInterleavedAdapter();
            return Pair.of(adapter.getChannelAdapter(channels.getLeft()), adapter.getChannelAdapter(channels.getRight()));
        } catch (RtspClientException e) {
            // Only Unsupported Transport falls back to UDP; any other error, or one without a
            // status, propagates to the caller of setup.
            if (!RtspResponseStatuses.UNSUPPORTED_TRANSPORT.equals(e.getStatus().orElse(null))) {
                throw e;
            }
            LOG.info("{} refuses RTP over RTSP, asking for UDP", endpoint);
        }
        // The client ports offered are the source's base port and the one after it; channel 0 then
        // carries RTP and channel 1 RTCP.
        UdpSource udp = openUdp(() -> new UdpSource(endpoint.getHost(), 2));
        // The device's transport answer is not read here; the offered ports are used as they are.
        sendSetup(control, TransportParameters.builder()
                .transportType(TransportTypeEnum.UDP_UNICAST)
                .clientPorts(Pair.of(udp.getBasePort(), udp.getBasePort() + 1))
                .build());
        return Pair.of(udp.getChannel(0), udp.getChannel(1));
    }

    /**
     * The group and ports come from the device's answer, else from the multicast ports given,
     * else from the session description.
     */
    private Pair<Source, Source> setupMulticast(RtspControlUri control) {
        TransportParameters.Builder request = TransportParameters.builder().transportType(TransportTypeEnum.UDP_MULTICAST);
        // Ports are requested only when they were given; otherwise the device chooses them.
        multicastPorts.ifPresent(request::ports);
        TransportParameters granted = sendSetup(control, request.build());

        Optional<HostAndPort> described = control.getHostAndPortOpt();
        String group = granted.getDestination()
                              .or(() -> described.map(HostAndPort::getHost))
                              .orElseThrow(() -> new RtspClientException("No multicast group for " + control.getControlUri()));
        // If the device grants no ports and none were given, a description port of 5000 gives RTP
        // on 5000 and RTCP on 5001.
        Pair<Integer, Integer> ports = granted.getPorts()
                                              .or(() -> multicastPorts)
                                              .or(() -> described.map(d -> Pair.of(d.getPort(), d.getPort() + 1)))
                                              .orElseThrow(() -> new RtspClientException("No multicast port for " + control.getControlUri()));
        UdpSource udp = openUdp(() -> new UdpSource(Optional.of(endpoint.getHost()), group, ports.getLeft(), ports.getRight()));
        // Set only after the sockets open, so a failed multicast setup does not mark the session
        // as multicast.
        multicast = true;
        // Records the group and the RTP port actually used, so getControlUris reports what is
        // being received.
        controlUris.put(control.getControlUri(), control.withHostAndPort(HostAndPort.fromParts(group, ports.getLeft())));
        return Pair.of(udp.getChannel(0), udp.getChannel(1));
    }

    private TransportParameters sendSetup(RtspControlUri control, TransportParameters requested) {
        RtspResponse response = client.sendRequest(new RtspRequestBuilder(RtspMethods.SETUP, control.getControlUri())
                                                           .session(sessionId)
                                                           .transport(requested.toString())
                                                           .build());
        // Later SETUPs join the session the first one opened.
        response.getSession().ifPresent(session -> {
            // Each reply that carries a session overwrites the id and the timeout; start reads the
            // latest timeout.
            sessionId = session.id();
            sessionTimeoutSeconds = session.timeoutInSeconds();
        });
        // A reply without a Transport header is taken as granting what was requested, so callers
        // fall back to their own parameters.
        return response.getHeader(RtspHeaderNames.TRANSPORT).map(TransportParameters::parse).orElse(requested);
    }

    /**
     * Like a supplier, but able to throw IOException, which java.util.function.Supplier cannot.
     */
    private interface UdpOpener {
        UdpSource open() throws IOException;
    }

    private UdpSource openUdp(UdpOpener opener) {
        try {
            UdpSource udp = opener.open();
            // Recorded before returning, so stop shuts the source down even if the SETUP that
            // follows fails.
            udpSources.add(udp);
            return udp;
        } catch (IOException e) {
            // The IOException becomes RtspClientException, the same exception type setup callers
            // already handle.
            throw new RtspClientException("Cannot open UDP ports for " + endpoint, e);
        }
    }

    /**
     * GET_PARAMETER with the session, or OPTIONS where the device does not know GET_PARAMETER.
     */
    private void keepAlive() {
        try {
            // Once a device refuses GET_PARAMETER, the flag stays set, and every later keep-alive
            // goes straight to OPTIONS.
            if (!keepAliveWithOptions) {
                try {
                    client.sendRequest(new RtspRequestBuilder(RtspMethods.GET_PARAMETER, aggregateUri).session(sessionId).build());
                    keepAliveFailed = false;
                    return;
                } catch (RtspClientException e) {
                    HttpResponseStatus status = e.getStatus().orElse(null);
                    // Only Method Not Allowed and Not Implemented switch to OPTIONS, and the
                    // OPTIONS is sent in this same run; other errors go to the outer catch.
                    if (!RtspResponseStatuses.METHOD_NOT_ALLOWED.equals(status) && !RtspResponseStatuses.NOT_IMPLEMENTED.equals(status)) {
                        throw e;
                    }
                    keepAliveWithOptions = true;
                }
            }
            client.sendRequest(new RtspRequestBuilder(RtspMethods.OPTIONS, aggregateUri).session(sessionId).build());
            keepAliveFailed = false;
        } catch (RtspClientException e) {
            if (keepAlives.isShutdown()) {
                return; // stopped while waiting for the answer
            }
            LOG.warn("Keep-alive for {} failed: {}", endpoint, e.getMessage());
            // Stays true until a later keep-alive succeeds, so the health check recovers on its
            // own.
            keepAliveFailed = true;
        }
    }

    /**
     * Hands the sender reports of a track's RTCP packets to its clock.
     */
    private static final class SenderReportSink implements Sink {
        private final LiveRtpClock clock;

        SenderReportSink(LiveRtpClock clock) {
            this.clock = clock;
        }

        @Override
        public boolean writeBuffer(WrappedBuffer buffer) {
            // One RTCP buffer can hold several packets; every sender report decoded from it goes
            // to the clock in order, and the last one sets the anchor.
            RtcpSenderReport.decodeAll(buffer.getBufferForRead()).forEach(clock::senderReport);
            // Always true, because a buffer with no sender report is simply ignored.
            return true;
        }

        @Override
        public void stop() {
            // nothing held
        }
    }
}
