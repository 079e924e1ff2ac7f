package com.meldavik.camera.driver.meldavik.atlas;

import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.AudioData;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.AudioFormat;
import com.meldavik.camera.driver.api.AudioReceiver;
import com.meldavik.camera.driver.api.StreamingUri;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.meldavik.util.SoapService;
import com.meldavik.camera.driver.rtsp.RtcpTimestampCorrelator;
import com.meldavik.schemas.service.audiooutput._1.Connect;
import com.meldavik.schemas.service.audiooutput._1.ConnectResponse;
import com.meldavik.schemas.service.audiooutput._1.Disconnect;
import com.meldavik.schemas.service.audiooutput._1.DisconnectResponse;
import com.meldavik.schemas.service.audiooutput._1.GetActiveSessions;
import com.meldavik.schemas.service.audiooutput._1.GetActiveSessionsResponse;
import com.meldavik.schemas.service.audiooutput._1.RefreshSession;
import com.meldavik.schemas.service.audiooutput._1.RefreshSessionResponse;
import com.meldavik.schemas.service.audiooutput._1.StreamParameters;
import com.meldavik.schemas.service.audiooutput._1.StreamSession;
import com.meldavik.schemas.service.streamcontrol._1.Play;
import com.meldavik.schemas.service.streamcontrol._1.PlayResponse;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.reception.MediaDepacketizer;
import com.meldavik.stargate.media.pipeline.reception.UdpSource;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.vms.util.debug.DiagnosticContext;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.network.NetworkUtil;
import com.meldavik.vms.util.threading.PeriodicExecutor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtlasAudioDataSource extends AudioDataSource {

    private static final Logger LOG = LoggerFactory.getLogger(AtlasAudioDataSource.class);
    /**
     * Filled in by getStreamingUris with the stream-control host and port, both URL-encoded
     * service endpoints and the multicast flag "true" or "false".
     */
    private static final String STREAMING_URI_FORMAT =
            "atlas://%s:%d?streamControlURL=%s&audioOutputURL=%s&multicast=%s";
    private SoapService audioOutput;
    private SoapService streamControl;

    private StreamParameters streamParameters;
    /**
     * Non-null only while a refresh loop runs; setup creates one only when this is null, and
     * stopStreaming stops it and clears it.
     */
    private KeepAlive keepAlives;
    private TransportPreference transportPreference;
    private String target;
    /**
     * Empty until setAudioReceiver gets a non-null receiver; AudioSink drops frames while it is
     * empty.
     */
    private Optional<AudioReceiver> audioReceiver = Optional.empty();

    /**
     * Starts as Pipeline.EMPTY so that stopStreaming can call stop on it even before any start.
     */
    private Pipeline pipeline = Pipeline.EMPTY;
    private String id;
    /**
     * Taken from the Connect response in setup and reused later by RefreshSession and Disconnect.
     */
    private String sessionId;
    /**
     * Becomes true only after the pipeline starts without an exception, so a failed start can be
     * retried; stopStreaming resets it.
     */
    private boolean started = false;

    private DiagnosticContext diagnosticContext;

    private AtlasAudioDataSource(
            final String id,
            final String streamControlUrl,
            final String audioOutputUrl,
            final StreamParameters streamParameters,
            final TransportPreference transportPreference,
            final Client jaxRsClient) {

        this.id = id;
        this.streamParameters = streamParameters;
        this.transportPreference = transportPreference;
        // A null client fails here with a NullPointerException, because Builder.build does not
        // check it.
        Preconditions.checkNotNull(jaxRsClient);
        this.streamControl = new SoapService(jaxRsClient, URI.create(streamControlUrl), Optional.empty());
        this.audioOutput = new SoapService(jaxRsClient, URI.create(audioOutputUrl), Optional.empty());
        // The stream-control host serves as the target address for the UDP source and for the RTSP
        // control URI in the pipeline.
        this.target = URI.create(streamControlUrl).getHost();
        diagnosticContext = new DiagnosticContext("atlas.audio.data.src", id);
        diagnosticContext.put("stream.control", streamControlUrl);
        diagnosticContext.put("audio.output", audioOutputUrl);
        diagnosticContext.put("transport", transportPreference);
    }

    public String getId() {
        return this.id;
    }

    private void stopStreaming() {
        // Each step runs even if an earlier one throws, and failures are logged as warnings rather
        // than rethrown, so one failing step does not skip the later ones.
        Suppressor.start()
                .conditionallyDoSuppressed(keepAlives != null, () -> {
                    keepAlives.stopAsync();
                    keepAlives = null;
                })
                .doSuppressed(() -> pipeline.stop())
                .conditionallyDoSuppressed(transportPreference != TransportPreference.MULTICAST, () -> {
                    final Disconnect d = new Disconnect();
                    d.setSessionId(sessionId);
                    audioOutput.execute(d, DisconnectResponse.class);
                })
                .doSuppressed(() -> started = false)
                .suppress(LOG::warn);
    }

    /**
     * Registered rollback actions shut the UDP source down if anything throws before tx.end(),
     * such as a failed SOAP call or the session-limit check, so no socket is left open on a failed
     * setup.
     */
    private Pipeline setup(Sink rtpSink) throws IOException {
        Pipeline.Builder pipelineBuilder = Pipeline.builder();
        try (Transaction<RuntimeException> tx = Transaction.begin()) {
            UdpSource udpSource = null;
            
            if (streamParameters.getStreamSession() == null) {
                streamParameters.setStreamSession(new StreamSession());
            }

            // The requested refresh interval is fixed at 30 seconds; the keep-alive below runs
            // every 30 - 2 = 28 seconds, which leaves two seconds of margin before the session
            // would lapse.
            streamParameters.getStreamSession().setRefreshInterval(30);
            final Connect connect = new Connect();

            connect.setStreamParameters(streamParameters);
            StreamParameters sp;
            // For multicast the device picks the transport, so Connect goes first and the UDP
            // source joins the group host and port from the returned transport URL.
            if (transportPreference == TransportPreference.MULTICAST) {
                LOG.debug("Streaming multicast for {}", target);
                ConnectResponse response = audioOutput.execute(connect, ConnectResponse.class);
                sp = response.getStreamParameters();
                final URI streamUri = URI.create(sp.getStreamSession().getTransportURL());
                LOG.debug("Got multicast transport {}", streamUri);
                udpSource = new UdpSource(Optional.of(target), streamUri.getHost(), new int[]{streamUri.getPort()});
                tx.registerRollbackAction(udpSource::shutdown);
            } else {
                //this is a unicast session -- ie, streaming direct to us.
                udpSource = new UdpSource(target, 1);            
                tx.registerRollbackAction(udpSource::shutdown);
                final String streamUriStr =
                        String.format("rtp://%s:%d",
                                NetworkUtil.getLocalPrimaryAddress().get().getHostAddress(),
                                udpSource.getBasePort());

                // URI.create throws IllegalArgumentException on a malformed address, and the
                // transaction then shuts the socket down.
                URI.create(streamUriStr); //sanity check

                streamParameters.getStreamSession().setTransportURL(streamUriStr);
                LOG.debug("Requesting unicast transport {}", streamParameters.getStreamSession().getTransportURL());                

                final GetActiveSessionsResponse response = audioOutput.execute(
                        new GetActiveSessions(),
                        GetActiveSessionsResponse.class);

                final Integer activeSessions = response.getActiveSessions();
                final Integer maxSessions = response.getMaxSessions();

                // With 4 active of 4 allowed, checkState throws IllegalStateException before
                // Connect, so the device is never asked for a session over its limit.
                Preconditions.checkState(activeSessions < maxSessions, "Cannot connect to audio stream, no available connections");

                final ConnectResponse connectResponse = audioOutput.execute(connect, ConnectResponse.class);
                sp = connectResponse.getStreamParameters();
            }

            RtcpTimestampCorrelator rtpClocking = new RtcpTimestampCorrelator();

            // The pipeline reads channel 0 of the UDP source, attaches RTCP-derived time
            // references using MeldavikUserdataClock, depacketizes PCMU, applies UserdataTruncator
            // and passes the result to the given sink.
            pipelineBuilder
                .source(udpSource.getChannel(0))
                .transform(
                        rtpClocking.getTrackTransform(
                                new MeldavikUserdataClock(),
                                new RtspControlUri(URI.create(target), Optional.empty(), RtspControlUri.ControlType.TRACK,
                                        MediaType.ANY_AUDIO_TYPE)))
                .transform(MediaDepacketizer.getDepacketizerFor(MediaTypes.PCMU))
                .transform(new UserdataTruncator())
                .sink(rtpSink);

            // The session id comes from the device's response, not from the request, since the
            // device assigns it.
            sessionId = sp.getStreamSession().getSessionId();
            LOG.debug("Playing session {} {}", sp.getStreamSession().getRefreshInterval(), sp.getStreamSession().getSessionId());
            final Play p = new Play();
            p.setSessionId(sessionId);
            p.setSpeed(1.0f);
            p.setMaxBytes(0);
            p.setActionVersion("1.0");
            // Play is sent only after Connect has succeeded, at normal speed.
            p.setAsyncId(0);
            
            streamControl.execute(p, PlayResponse.class);

            if (keepAlives == null) {
                // The period comes from the requested refresh interval in streamParameters, not
                // from the interval in the device's response.
                keepAlives = new KeepAlive(streamParameters.getStreamSession().getRefreshInterval() - 2, TimeUnit.SECONDS);
                keepAlives.startAsync();
            }
            // Ending the transaction before build keeps the rollback actions from running on the
            // success path.
            tx.end();
            return pipelineBuilder.build();
        }
    }

    /**
     * Runs onInterval at a fixed period until stopStreaming calls stopAsync.
     */
    private class KeepAlive extends PeriodicExecutor {
        private int interval;

        KeepAlive(long interval, TimeUnit timeUnit) {
            super(interval, timeUnit);
            // The refresh interval sent with each request is the period plus the two-second
            // margin, in whole seconds: a period of 28 sends 30.
            this.interval = (int) timeUnit.toSeconds(interval) + 2;
        }

        @Override
        protected void onInterval() {
            RefreshSession rs = new RefreshSession();
            // sessionId is read from the outer instance on every tick, so the refresh always
            // carries the latest session id that setup stored.
            rs.setSessionId(sessionId);
            rs.setRefreshInterval(interval);
            audioOutput.execute(rs, RefreshSessionResponse.class);
            // The time of the last keep-alive sent is recorded in the diagnostic context.
            diagnosticContext.put("keep.alive", DateTime.now());
        }
    }

    /**
     * The default sink that start uses; it turns each pipeline buffer into an AudioData frame for
     * the current receiver.
     */
    class AudioSink implements Sink {
        public boolean writeBuffer(WrappedBuffer rtpBuffer) {
            // Locks the Optional object held at call time, so the presence check and the handoff
            // happen under the same lock.
            synchronized (audioReceiver) {
                if (audioReceiver.isPresent()) {
                    final AudioReceiver receiver = audioReceiver.get();
                    final AudioData frame = new AudioData();
                    // Each buffer must carry a time reference from the clock transform; an absent
                    // one makes Optional.get throw NoSuchElementException.
                    frame.setDateTime(rtpBuffer.getTimeReferenceOpt().get());
                    frame.setData(rtpBuffer.getBufferForRead().nioBuffer());
                    receiver.newDataFrame(frame);
                }
            }
            // Returns true whether or not a receiver is present, so buffers with no receiver are
            // simply dropped.
            return true;
        }

        @Override
        public void stop() {
        }
    }

    public static class Builder {
        private String streamControlUrl;
        private String audioOutputUrl;
        private StreamParameters streamParameters;
        private TransportPreference transportPreference;
        private String id;
        private Client jaxRsClient;

        public Builder streamControlUrl(String streamControlUrl) {
            this.streamControlUrl = streamControlUrl;
            return this;
        }

        public Builder audioOutputUrl(String audioOutputUrl) {
            this.audioOutputUrl = audioOutputUrl;
            return this;
        }

        public Builder streamParameters(StreamParameters streamParameters) {
            this.streamParameters = streamParameters;
            return this;
        }

        public Builder jaxRsClient(Client jaxRsClient) {
            this.jaxRsClient = jaxRsClient;
            return this;
        }

        /**
         * Only the two URLs, the stream parameters and the id are checked here; a null transport
         * preference is accepted and later handled as unicast.
         */
        public AtlasAudioDataSource build() {
            Preconditions.checkNotNull(streamControlUrl);
            Preconditions.checkNotNull(audioOutputUrl);
            Preconditions.checkNotNull(streamParameters);
            Preconditions.checkNotNull(id);
            return new AtlasAudioDataSource(
                    id,
                    streamControlUrl,
                    audioOutputUrl,
                    streamParameters,
                    transportPreference,
                    jaxRsClient);
        }

        public Builder transportPreference(final TransportPreference transportPreference) {
            this.transportPreference = transportPreference;
            return this;
        }

        public Builder id(final String id) {
            this.id = id;
            return this;
        }
    }

    @Override
    public AudioFormat getAudioFormat() {
        // The format is lowercased before matching, so "LINEAR_16BIT" maps to L16; "g711" and
        // every unrecognised value map to PCMU.
        switch (streamParameters.getAudioQuality().getFormat().toLowerCase()) {
            case "linear_16bit":
                return AudioFormat.L16;
            case "g711":
                // fall-through as default
            default:
                return AudioFormat.PCMU;
        }
    }

    @Override
    public int getSampleRate() {
        // Sample rate and sample size both come from the current stream parameters, so they change
        // after setStreamParameters.
        return streamParameters.getAudioQuality().getSamplerate();
    }

    @Override
    public int getSampleSize() {
        return streamParameters.getAudioQuality().getSamplesize();
    }

    @Override
    public int getNumberOfChannels() {
        return 1;
    }

    @Override
    public synchronized void setAudioReceiver(AudioReceiver audioReceiver) {
        // A null argument stores an empty Optional, which has the same effect as clearing the
        // receiver but keeps the stream running.
        this.audioReceiver = Optional.ofNullable(audioReceiver);
    }

    @Override
    public synchronized Optional<AudioReceiver> getAudioReceiver() {
        return audioReceiver;
    }

    @Override
    public synchronized void clearAudioReceiver() {
        this.audioReceiver = Optional.empty();
        // Clearing the receiver also tears down the stream, the keep-alive and, for unicast, the
        // device session.
        stopStreaming();
    }

    public synchronized void setStreamParameters(StreamParameters params) {
        // New parameters take effect only on the next setup; a running session keeps the ones it
        // was connected with.
        this.streamParameters = params;
    }

    @Override
    public synchronized void setTransportPreference(TransportPreference transportPreference) {
        this.transportPreference = transportPreference;
        diagnosticContext.put("transport", transportPreference);
    }

    @Override
    public void initialize() {
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public synchronized void start() {
        start(new AudioSink());
    }

    @Override
    public synchronized void start(Sink sink) {
        // A second start while streaming is ignored, even when it passes a different sink.
        if (started) return;

        try {
            this.pipeline = setup(sink);
            this.pipeline.start();
            this.started = true;
        } catch (IOException e) {
            // The checked IOException from setup is rethrown unchecked, and started stays false.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void stop() {
        // Runs stopStreaming without taking the instance lock, unlike clearAudioReceiver.
        stopStreaming();
    }

    @Override
    public boolean isSessionHealthy() {
        return true;
    }

    @Override
    public List<StreamingUri> getStreamingUris() {

        final List<StreamingUri> streamingUris = new ArrayList<>(2);

        final String encodedStreamControlURL;
        final String encodedAudioOutputURL;

        try {
            // The endpoints are URL-encoded because they contain characters such as ':', '/', '?'
            // and '&' that would otherwise break the query string.
            encodedStreamControlURL = URLEncoder.encode(streamControl.getServiceEndpoint().toString(), StandardCharsets.UTF_8.name());
            encodedAudioOutputURL = URLEncoder.encode(audioOutput.getServiceEndpoint().toString(), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException ex) {
            // UTF-8 is always supported by the JVM, so this only satisfies the checked exception.
            throw new RuntimeException(ex);
        }

        // Both URIs share the stream-control host, port and encoded endpoints and differ only in
        // the multicast flag.
        final URI multicastUri = URI.create(
                String.format(
                        STREAMING_URI_FORMAT,
                        streamControl.getServiceEndpoint().getHost(),
                        streamControl.getServiceEndpoint().getPort(),
                        encodedStreamControlURL,
                        encodedAudioOutputURL,
                        "true"));

        final URI unicastUri = URI.create(
                String.format(
                        STREAMING_URI_FORMAT,
                        streamControl.getServiceEndpoint().getHost(),
                        streamControl.getServiceEndpoint().getPort(),
                        encodedStreamControlURL,
                        encodedAudioOutputURL,
                        "false"));

        // The multicast entry is added first and the unicast entry second, so the list always
        // holds exactly these two.
        streamingUris.add(StreamingUri
                .builder()
                .uri(multicastUri)
                .multicast(true)
                .build());

        streamingUris.add(StreamingUri
                .builder()
                .uri(unicastUri)
                .multicast(false)
                .build());

        return streamingUris;
    }

    @Override
    public DiagnosticContext getDiagnosticContext() {
        return diagnosticContext;
    }

}
