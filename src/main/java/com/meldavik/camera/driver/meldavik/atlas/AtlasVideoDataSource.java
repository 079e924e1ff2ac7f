/*
 * Streams video from a networked camera by negotiating a session over two SOAP services, one for
 * video output and one for stream control, and feeding the received RTP over UDP into a media
 * pipeline. start() calls setup(), which sends Connect (unicast or multicast), builds a pipeline
 * of UDP source, depacketizer, RTCP timestamp correlation and an optional MPEG-4 header fix, sends
 * Play and starts periodic session refreshes. stopStreaming() undoes this in reverse. The session
 * id, the keep-alive task and the started flag are shared state guarded by the instance monitor.
 * Frames reach the current VideoReceiver through FrameSink unless the caller supplies its own
 * sink.
 */
package com.meldavik.camera.driver.meldavik.atlas;

import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.RTPReceiver;
import com.meldavik.camera.driver.api.StreamingUri;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.VideoFrame;
import com.meldavik.camera.driver.api.VideoReceiver;
import com.meldavik.camera.driver.meldavik.util.SoapService;
import com.meldavik.camera.driver.rtsp.RtcpTimestampCorrelator;
import com.meldavik.schemas.service.streamcontrol._1.Play;
import com.meldavik.schemas.service.streamcontrol._1.PlayResponse;
import com.meldavik.schemas.service.videooutput._1.Connect;
import com.meldavik.schemas.service.videooutput._1.ConnectResponse;
import com.meldavik.schemas.service.videooutput._1.Disconnect;
import com.meldavik.schemas.service.videooutput._1.DisconnectResponse;
import com.meldavik.schemas.service.videooutput._1.GetActiveSessions;
import com.meldavik.schemas.service.videooutput._1.GetActiveSessionsResponse;
import com.meldavik.schemas.service.videooutput._1.RefreshSession;
import com.meldavik.schemas.service.videooutput._1.RefreshSessionResponse;
import com.meldavik.schemas.service.videooutput._1.StreamParameters;
import com.meldavik.schemas.service.videooutput._1.StreamSession;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.reception.MediaDepacketizer;
import com.meldavik.stargate.media.pipeline.reception.UdpSource;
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
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtlasVideoDataSource extends VideoDataSource {

    private static final Logger LOG = LoggerFactory.getLogger(AtlasVideoDataSource.class);

    /**
     * SOAP client for Connect, Disconnect, GetActiveSessions and RefreshSession; streamControl
     * only receives Play.
     */
    private SoapService videoOutput;
    private SoapService streamControl;
    /**
     * Mutated in place by setup() before each Connect, so values set there persist across
     * restarts.
     */
    private StreamParameters streamParameters;
    /**
     * Non-null only while a session is being refreshed; setup() creates it only when null and
     * stopStreaming() clears it.
     */
    private KeepAlive keepAlives;
    private TransportPreference transportPreference;
    /**
     * Host part of the stream-control URL, used as the camera address for the UDP source and in
     * log lines.
     */
    private String target;

    /**
     * Atomic so FrameSink can read the receiver on the pipeline thread without taking the instance
     * lock.
     */
    private AtomicReference<VideoReceiver> videoReceiver = new AtomicReference<>();

    private Pipeline pipeline = Pipeline.EMPTY;
    private String id;
    /**
     * Device session id returned by Connect; used by Play, RefreshSession and Disconnect.
     */
    private String sessionId;

    private VideoEncoderConfiguration encoderConfig;
    private String profile;

    private boolean started = false;
    private DiagnosticContext diagnosticContext;

    private AtlasVideoDataSource(String streamControlUrl, String videoOutputUrl,
                                 StreamParameters streamParameters,
                                 TransportPreference transportPreference,
                                 String id,
                                 VideoEncoderConfiguration encoderConfig,
                                 Client jaxRsClient,
                                 String profile) {
        this.streamParameters = streamParameters;
        this.transportPreference = transportPreference;
        this.id = id;
        this.encoderConfig = encoderConfig;
        this.profile = profile;

        // Only the client is checked here; the builder checks the other required values.
        Preconditions.checkNotNull(jaxRsClient);
        this.streamControl = new SoapService(jaxRsClient, URI.create(streamControlUrl), Optional.empty());
        this.videoOutput = new SoapService(jaxRsClient, URI.create(videoOutputUrl), Optional.empty());
        // Throws IllegalArgumentException if the stream-control URL is not a valid URI, before any
        // service is contacted.
        this.target = URI.create(streamControlUrl).getHost();

        this.diagnosticContext = new DiagnosticContext("atlas.video.data.source", id);
        this.diagnosticContext.put("stream.control", streamControlUrl);
        this.diagnosticContext.put("video.output", videoOutputUrl);
        this.diagnosticContext.put("transport", transportPreference);
    }

    @Override
    public String getId() {
        return id;
    }

    public synchronized void setStreamParameters(StreamParameters parameters) {
        this.streamParameters = parameters;
    }

    public void setEncoderConfig(VideoEncoderConfiguration encoderConfig) {
        this.encoderConfig = encoderConfig;
    }

    @Override
    public VideoEncoderConfiguration getVideoEncoderConfiguration() {
        return encoderConfig;
    }

    @Override
    public void setVideoReceiver(VideoReceiver receiver) {
        this.videoReceiver.set(receiver);
    }

    @Override
    public Optional<VideoReceiver> getVideoReceiver() {
        return Optional.ofNullable(videoReceiver.get());
    }

    /**
     * Clearing the receiver also ends the device session, so a later start() negotiates a new one.
     */
    @Override
    public synchronized void clearVideoReceiver() {
        this.videoReceiver.set(null);
        stopStreaming();
    }

    @Override
    public boolean isRTPSupported() {
        return false;
    }

    @Override
    public void setRTPReceiver(RTPReceiver receiver) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<RTPReceiver> getRTPReceiver() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clearRTPReceiver() {
        throw new UnsupportedOperationException();
    }

    /**
     * Each step runs with its exception suppressed and logged at warn, so a failing step does not
     * prevent later ones: a broken keep-alive or pipeline still lets Disconnect be sent and
     * started reset. Keep-alives are stopped first so no RefreshSession is sent for a session
     * being torn down. Both conditions are evaluated when the chain is built, before any step
     * runs. Disconnect is sent only for non-multicast transport.
     */
    private synchronized void stopStreaming() {
        Suppressor.start().conditionallyDoSuppressed(keepAlives != null, () -> {
            keepAlives.stopAsync();
            keepAlives = null;
        }).doSuppressed(() -> {
            pipeline.stop();
        }).conditionallyDoSuppressed(transportPreference != TransportPreference.MULTICAST, () -> {
            Disconnect d = new Disconnect();
            d.setSessionId(this.sessionId);
            videoOutput.execute(d, DisconnectResponse.class);
        }).doSuppressed(() -> {
            started = false;
        }).suppress(LOG::warn);
    }

    @Override
    public Optional<String> getSourceParameters(int trackNumber) {
        return Optional.empty();
    }

    @Override
    public int getNumberOfTracks() {
        return 1;
    }

    /**
     * Negotiates a session and returns an unstarted pipeline. The UDP source is registered as a
     * rollback action of the transaction, which is ended only after Connect, Play and keep-alive
     * start have all returned, so an exception from any of them reaches the shutdown of the
     * socket. The caller must hold the instance lock.
     */
    private Pipeline setup(Sink frameSink) throws IOException {
        Pipeline.Builder pipelineBuilder = Pipeline.builder();
        try (Transaction<RuntimeException> tx = Transaction.begin()) {
            UdpSource udpSource = null;
            if(streamParameters.getStreamSession() == null) {
                streamParameters.setStreamSession(new StreamSession());
            }
            // Full stream rather than intra frames only, with a requested refresh interval of 30
            // seconds; the interval actually used comes back in the Connect response.
            streamParameters.getStreamSession().setIFrameOnly(0);
            streamParameters.getStreamSession().setRefreshInterval(30);
            StreamParameters sp;
            // For multicast the device chooses the transport address and returns it in the
            // response; for unicast this side sends its own address and port in the request.
            if (transportPreference == TransportPreference.MULTICAST) {
                LOG.debug("Streaming multicast for {}", target);

                Connect c = new Connect();
                c.setStreamParameters(streamParameters);
                ConnectResponse response = videoOutput.execute(c, ConnectResponse.class);
                sp = response.getStreamParameters();
                URI mcastUrl = URI.create(sp.getStreamSession().getTransportURL());
                LOG.debug("Got multicast transport {}", mcastUrl);
                
                // Receives on the multicast group and port from the returned transport URL, with
                // the camera host passed as the source.
                udpSource = new UdpSource(Optional.of(this.target), mcastUrl.getHost(), mcastUrl.getPort());
                tx.registerRollbackAction(udpSource::shutdown);
            }
            else {
                udpSource = new UdpSource(this.target, 1);
                tx.registerRollbackAction(udpSource::shutdown);
                streamParameters.getStreamSession().setTransportURL(
                        String.format("rtp://%s:%d",
                                NetworkUtil.getLocalPrimaryAddress().get().getHostAddress(),
                                udpSource.getBasePort()));

                LOG.debug("Requesting unicast transport {}", streamParameters.getStreamSession().getTransportURL());
                
                GetActiveSessionsResponse response = videoOutput.execute(new GetActiveSessions(), GetActiveSessionsResponse.class);
                Integer activeSessions = response.getActiveSessions();
                Integer maxSessions = response.getMaxSessions();
                // Refuses to connect when the device reports no free session, e.g. 4 active of 4
                // allowed throws IllegalStateException; a missing count fails with
                // NullPointerException on unboxing.
                Preconditions.checkState(activeSessions < maxSessions, "Cannot connect to video stream, no available connections");
                Connect c = new Connect();
                c.setStreamParameters(streamParameters);
                ConnectResponse connectResponse = videoOutput.execute(c, ConnectResponse.class);
                sp = connectResponse.getStreamParameters();
            }

            RtcpTimestampCorrelator correlator = new RtcpTimestampCorrelator();
            // Any format other than H264 is handled as MPEG-4.
            MediaType mediaType = encoderConfig.getFormat() == VideoFormat.H264 ? MediaTypes.H264 : MediaTypes.MPEG4;

            // Order matters: RTP packets are reassembled into frames before the correlator assigns
            // wall-clock times from RTCP and the device user data.
            pipelineBuilder.source(udpSource.getChannel(0))
                    .transform(MediaDepacketizer.getDepacketizerFor(mediaType))
                    .transform(correlator.getFramesTransform(MeldavikUserdataClock::decodeUserdata));

            // The header fixer runs only for MPEG-4, after timestamps are attached and before the
            // sink.
            if (mediaType.is(MediaTypes.MPEG4))
                pipelineBuilder.transform(new Mpeg4HeaderFixer());

            pipelineBuilder.sink(frameSink);
            
            this.sessionId = sp.getStreamSession().getSessionId();
            LOG.debug("Playing session {} {}", sp.getStreamSession().getRefreshInterval(), sp.getStreamSession().getSessionId());
            
            // Send play
            Play p = new Play();
            p.setSessionId(this.sessionId);
            p.setSpeed(1.0f);
            p.setMaxBytes(0);
            p.setActionVersion("1.0");
            p.setAsyncId(0);
            // Streaming starts only after Play; Connect alone does not begin delivery.
            streamControl.execute(p, PlayResponse.class);

            // Start keep alives
            if (keepAlives == null) {
                // The refresh period is two seconds shorter than the device's interval, so each
                // refresh arrives before the session expires; with 30 seconds returned the task
                // runs every 28 seconds. An interval of 2 or less would give a zero or negative
                // period.
                long interval = sp.getStreamSession().getRefreshInterval();
                keepAlives = new KeepAlive(interval - 2, TimeUnit.SECONDS);
                keepAlives.startAsync();
            }
            
            tx.end();
            return pipelineBuilder.build();
        }
    }

    @Override
    public void requestSynchronizationPoint() {
        LOG.debug("Requesting sync point");
        Play p = new Play();
        p.setSessionId(this.sessionId);
        p.setSpeed(1.0f);
        p.setMaxBytes(0);
        p.setActionVersion("1.0");
        p.setAsyncId(0);
        streamControl.execute(p, PlayResponse.class);
    }

    /**
     * Periodic task that keeps the device session alive; it reads the outer sessionId on every
     * run, so it always refreshes the latest session.
     */
    private class KeepAlive extends PeriodicExecutor {
        /**
         * Refresh interval in whole seconds reported to the device on each refresh.
         */
        private int interval;

        KeepAlive(long interval, TimeUnit timeUnit) {
            super(interval, timeUnit);

            // The refresh interval sent to the device is the period plus the two-second margin, in
            // whole seconds.
            this.interval = (int) timeUnit.toSeconds(interval) + 2;
        }

        @Override
        protected void onInterval() {
            RefreshSession rs = new RefreshSession();
            rs.setSessionId(sessionId);
            rs.setRefreshInterval(interval);

            videoOutput.execute(rs, RefreshSessionResponse.class);
        }
    }

    private final class FrameSink implements Sink {
        @Override
        public boolean writeBuffer(WrappedBuffer videoBuffer) {
            VideoReceiver receiver = AtlasVideoDataSource.this.videoReceiver.get();
            if (receiver != null) {
                VideoFrame frame = VideoFrame.builder()
                        .data(videoBuffer.getBufferForRead().nioBuffer())
                        .dateTime(videoBuffer.getTimeReferenceOpt().get())
                        .track(1)
                        .build();
                receiver.newDataFrame(frame);
            }

            return true;
        }

        public void stop() {}
    }

    /**
     * Host, port, URL-encoded stream-control and video-output endpoints, stream number and
     * multicast flag.
     */
    private static final String STREAMING_URI_FORMAT = "atlas://%s:%d?streamControlURL=%s&videoOutputURL=%s&streamNumber=%s&multicast=%s";

    public static class Builder {
        private String streamControlUrl;
        private String videoOutputUrl;
        private StreamParameters streamParameters;
        private TransportPreference transportPreference;
        private String id;
        private VideoEncoderConfiguration encoderConfig;
        private Client jaxRsClient;
        private String profile;

        public Builder streamControlUrl(String streamControlUrl) {
            this.streamControlUrl = streamControlUrl;
            return this;
        }

        public Builder videoOutputUrl(String videoOutputUrl) {
            this.videoOutputUrl = videoOutputUrl;
            return this;
        }

        public Builder streamParameters(StreamParameters streamParameters) {
            this.streamParameters = streamParameters;
            return this;
        }

        public Builder encoderConfig(VideoEncoderConfiguration encoderConfig) {
            this.encoderConfig = encoderConfig;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder jaxRsClient(Client jaxRsClient) {
            this.jaxRsClient = jaxRsClient;
            return this;
        }

        public Builder profile(String profile) {
            this.profile = profile;
            return this;
        }

        /**
         * Profile and the JAX-RS client are not checked here; a null client fails in the
         * constructor.
         */
        public AtlasVideoDataSource build() {
            Preconditions.checkNotNull(streamControlUrl);
            Preconditions.checkNotNull(videoOutputUrl);
            Preconditions.checkNotNull(streamParameters);
            Preconditions.checkNotNull(transportPreference);
            Preconditions.checkNotNull(id);
            Preconditions.checkNotNull(encoderConfig);

            return new AtlasVideoDataSource(streamControlUrl, videoOutputUrl, streamParameters, transportPreference, id, encoderConfig, jaxRsClient, profile);
        }

        public Builder transportPreference(TransportPreference transportPreference) {
            this.transportPreference = transportPreference;
            return this;
        }
    }
    
    @Override
    public synchronized void setTransportPreference(TransportPreference transportPreference) {
        this.transportPreference = transportPreference;
        diagnosticContext.put("transport", transportPreference);
    }
    
    @Override
    public void initialize() {}

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public synchronized void start() {
        this.start(new FrameSink());
    }

    @Override
    public synchronized void start(Sink sink) {
        if (started) {
            return;
        }

        try {
            this.pipeline = setup(sink);
            this.pipeline.start();
            this.started = true;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void stop() {
        this.stopStreaming();
    }

    @Override
    public boolean isSessionHealthy() {
        return true;
    }

    @Override
    public List<StreamingUri> getStreamingUris() {
        List<StreamingUri> streamingUris = new ArrayList<>(2);
        
        String encodedStreamControlURL;
        String encodedVideoOutputURL;
        try {
            encodedStreamControlURL = URLEncoder.encode(streamControl.getServiceEndpoint().toString(), StandardCharsets.UTF_8.name());
            encodedVideoOutputURL = URLEncoder.encode(videoOutput.getServiceEndpoint().toString(), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
        
        URI multicastUri = URI.create(String.format(STREAMING_URI_FORMAT,
                streamControl.getServiceEndpoint().getHost(),
                streamControl.getServiceEndpoint().getPort(),
                encodedStreamControlURL,
                encodedVideoOutputURL,
                profile,
                "true"
            ));
        
        URI unicastUri = URI.create(String.format(STREAMING_URI_FORMAT,
                streamControl.getServiceEndpoint().getHost(),
                streamControl.getServiceEndpoint().getPort(),
                encodedStreamControlURL,
                encodedVideoOutputURL,
                profile,
                "false"
            ));
        
        streamingUris.add(StreamingUri.builder()
                .uri(multicastUri)
                .multicast(true)
                .build());
        streamingUris.add(StreamingUri.builder()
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
