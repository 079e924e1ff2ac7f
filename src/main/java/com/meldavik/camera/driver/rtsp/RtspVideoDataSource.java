/*
 * Turns an RTSP camera session into RTP packets handed to a pluggable RTPReceiver. initialize
 * builds an RtspStreamer for the endpoint picked from the transport preference. start asks it for
 * control URIs and builds two pipelines per video track: a lower one fed by the streamer and an
 * upper one that runs the timestamp transform into an RTPSink. It then starts the streamer, all
 * inside a transaction whose rollback is stop. The object monitor guards the streamer, pipelines,
 * replicators and started flag, while rtpReceiverLock guards swapping the receiver against packet
 * delivery; setRTPReceiver and reInitialize take the lock before the monitor.
 */
package com.meldavik.camera.driver.rtsp;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.net.HostAndPort;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.MulticastInformation;
import com.meldavik.camera.driver.api.RTPPacket;
import com.meldavik.camera.driver.api.RTPReceiver;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoReceiver;
import com.meldavik.camera.driver.rtsp.RtspStreamer.TransportCoercion;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.util.Replicator;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.SdpRtpMap;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.stargate.media.util.RtspControlUri.ControlType;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.threading.AdvancedLock;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspVideoDataSource extends VideoDataSource {

    private static final Logger LOG = LoggerFactory.getLogger(RtspVideoDataSource.class);
    /**
     * Queue size given to each Replicator that is created when a media receiver is attached.
     */
    private static final int DEFAULT_QUEUE_SIZE = 3000;
    /**
     * Used when a control URI carries no rtpmap; 90000 Hz is the usual RTP clock rate for video.
     */
    protected static final int DEFAULT_CLOCK_RATE = 90000;

    private String id;
    /**
     * Makes a repeated start a no-op; only stop resets it.
     */
    private boolean started;
    /**
     * Holds two entries per set-up track, lower then upper, which is why getNumberOfTracks halves
     * its size.
     */
    private List<Pipeline> pipelines;
    private boolean coercionSupported;
    private RtspStreamer rtspStreamer;
    private final AdvancedLock rtpReceiverLock;
    /**
     * Written inside start under the monitor but read by setRTPReceiver after start returns,
     * outside the monitor, hence volatile.
     */
    private volatile int mediaClockRate; //yes as we have multiple pipelines we need an instance variable
    private List<Replicator> replicators;

    private boolean disableTcpKeepAlives;
    private boolean disableRtspKeepAlives;

    private Optional<Credentials> credentials;

    private Optional<URI> unicastRtspEndpoint;
    private Optional<URI> multicastRtspEndpoint;
    private Optional<MediaReceiver> mediaReceiver;
    private TransportPreference transportPreference;

    /**
     * Replaced under rtpReceiverLock but read without it by getRTPReceiver.
     */
    private volatile Optional<RTPReceiver> rtpReceiver;
    private Optional<Pair<Integer, Integer>> multicastPorts;
    private AtomicReference<VideoEncoderConfiguration> encoderConfig;
    /**
     * One correlator is shared by every track and supplies each track's timestamp transform.
     */
    private RtcpTimestampCorrelator tsc;

    protected RtspVideoDataSource(final BaseBuilder<?> builder) {
        this.id = builder.id;
        this.started = false;
        this.rtpReceiverLock = new AdvancedLock();
        this.pipelines = new ArrayList<>();
        this.unicastRtspEndpoint = Optional.empty();
        this.multicastRtspEndpoint = Optional.empty();

        this.credentials = builder.creds; //could be empty
        this.disableTcpKeepAlives = builder.disableTcpKeepalives;
        this.disableRtspKeepAlives = builder.disableRtspKeepalives;
        this.rtpReceiver = Optional.empty(); //does not get set on creation
        this.unicastRtspEndpoint = builder.unicastRtspEndpoint; //could be empty, can't take this for granted, objects need cleansed
        this.transportPreference = builder.transportPreference;
        this.multicastRtspEndpoint = builder.multicastRtspEndpoint; //could be empty, can't take this for granted, objects need cleansed
        this.coercionSupported = builder.coercionSupported;
        this.multicastPorts = builder.multicastPorts; //could be empty
        this.replicators = new ArrayList<>();
        // A configuration is required here; the AtomicReference lets updateEncoderConfiguration
        // replace it without taking the monitor.
        this.encoderConfig = new AtomicReference<>(Objects.requireNonNull(builder.encoderConfig));
        this.mediaReceiver = Optional.ofNullable(builder.mediaReceiver);
        // A correlator is created here when the builder was given none.
        this.tsc = Optional.ofNullable(builder.rtcpTimestampCorrelator).orElseGet(RtcpTimestampCorrelator::new);
    }

    @Override
    public synchronized void initialize() {
        if (isInitialized()) {
            return;
        }

        // The endpoint and coercion method are fixed from the preference at this moment, so a
        // later preference change needs a new streamer.
        this.rtspStreamer = new RtspStreamer(getRtspEndpoint(),
                                             this.credentials.orElse(null),
                                             this.disableTcpKeepAlives,
                                             this.disableRtspKeepAlives,
                                             selectTransportCoercionMethod(),
                                             this.multicastPorts);
    }

    @Override
    public synchronized boolean isInitialized() {
        return this.rtspStreamer != null;
    }

    @Override
    public VideoEncoderConfiguration getVideoEncoderConfiguration() {
        return encoderConfig.get();
    }

    @Override
    public void updateEncoderConfiguration(VideoEncoderConfiguration configuration) {
        // A null configuration is ignored, so the reference never becomes null.
        if (configuration != null) {
            encoderConfig.set(configuration);
        }
    }

    @Override
    public synchronized void setTransportPreference(TransportPreference transportPreference) {
        if (this.transportPreference != transportPreference) {
            this.transportPreference = transportPreference;

            if (isInitialized()) {
                // stop nulls the streamer, so isInitialized turns false and initialize must run
                // before the next start, which then uses the new preference.
                stop(); //so that next start will use new choice
            }
        }
    }

    @Override
    public synchronized void start() {
        Preconditions.checkState(this.isInitialized(), "You must first initialize the source");

        if (this.started) {
            return;
        }

        Map<URI, RtspControlUri> controls = rtspStreamer.getControlUris();
        // Throws IllegalStateException when the session described no controls at all.
        Preconditions.checkState(!controls.isEmpty());

        int count = 1;
        // Each started track overwrites this, so the last video track in map order wins. For
        // example, tracks at 90000 and then 27000 leave 27000.
        mediaClockRate = DEFAULT_CLOCK_RATE;

        try (Transaction<RuntimeException> tx = Transaction.begin()) {
            // If an exception escapes before tx.end(), stop runs to tear down whatever streamer,
            // pipelines and replicators were already set up.
            tx.registerRollbackAction(this::stop);

            for (RtspControlUri control : controls.values()) {

                // Only TRACK controls with a video media type get pipelines, numbered from 1. For
                // example, controls audio, video, video give video tracks 1 and 2.
                if (control.getControlType() == ControlType.TRACK && control.getMediaType().is(MediaType.ANY_VIDEO_TYPE)) {
                    mediaClockRate = createAndStartPipelines(control, tsc, count++);
                }
            }

            //sad case for dodgy stream sources
            if (pipelines.isEmpty()) {
                // When no control matched, the first control in map order is set up anyway, as
                // track 1 because count was never incremented.
                mediaClockRate = createAndStartPipelines(controls.values().iterator().next(), tsc, count);
            }

            // The streamer starts only after every track's pipelines are set up and running.
            rtspStreamer.start();

            // Set only after the streamer started, so a failed start leaves it false.
            started = true;

            tx.end();
        }
    }

    @Override
    public synchronized void stop() {
        // Check if null since it could be called from a transaction rollback
        LOG.info("Stopping streaming for {}", getRtspEndpoint());

        // Each stop step is attempted even if an earlier one throws; collected failures surface at
        // finish(), after the state below has been reset.
        Suppressor suppressor = Suppressor.start()
                .conditionallyDoSuppressed(rtspStreamer != null, () -> rtspStreamer.stop())
                .doSuppressedForEach(pipelines, Pipeline.STOP_ACTION)
                .doSuppressedForEach(replicators, Replicator::stop)
                .conditionallyDoSuppressed(mediaReceiver.isPresent(), () -> mediaReceiver.get().stop());
        // Cleared before finish() so that the lists are emptied even when a stop step failed.
        pipelines.clear();
        replicators.clear();
        started = false;
        rtspStreamer = null;
        suppressor.finish();
    }

    @Override
    public URI getRtspEndpoint() {
        // Recomputed on every call, so it follows setTransportPreference immediately, even before
        // the streamer is rebuilt.
        return RtspTransportHelper.selectRtspEndpoint(unicastRtspEndpoint, multicastRtspEndpoint, transportPreference);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setVideoReceiver(VideoReceiver receiver) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<VideoReceiver> getVideoReceiver() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clearVideoReceiver() {
        /* no - op */
    }

    @Override
    public boolean isRTPSupported() {
        return true;
    }

    @Override
    public void setRTPReceiver(RTPReceiver receiver) {
        // The receiver lock is taken before start takes the monitor, the same order reInitialize
        // uses.
        try (Resource l = rtpReceiverLock.tryLock(10, TimeUnit.SECONDS)) {

            this.rtpReceiver = Optional.ofNullable(receiver);

            if (rtpReceiver.isPresent()) {
                // Throws when the source is not initialized; does nothing if streaming already
                // started.
                start();
                // Read after start so that it reflects the clock rate of the tracks just set up.
                rtpReceiver.get().setClockRate(this.mediaClockRate);
            }
        }
    }

    @Override
    public Optional<RTPReceiver> getRTPReceiver() {
        return rtpReceiver;
    }

    @Override
    public void clearRTPReceiver() {
        try (Resource l = rtpReceiverLock.tryLock(10, TimeUnit.SECONDS)) {
            // Streaming stops and the streamer is dropped before the receiver is cleared, all
            // while holding the lock RTPSink delivers under.
            stop();
            rtpReceiver = Optional.empty();
        }
    }

    @Override
    public synchronized Optional<String> getSourceParameters(int trackNumber) {
        Preconditions.checkState(this.isInitialized(), "You must first initialize the source");

        // trackNumber is zero-based over video tracks, while start numbers them from 1. For
        // example, trackNumber 0 returns the fmtp of the track start calls 1.
        int count = 0;
        for (RtspControlUri uri : rtspStreamer.getControlUris().values()) {
            if (uri.getControlType() == ControlType.TRACK && uri.getMediaType().is(MediaType.ANY_VIDEO_TYPE)) {
                if (count++ == trackNumber) {
                    return uri.getFmtp();
                }
            }
        }

        return Optional.empty();
    }

    @Override
    public synchronized int getNumberOfTracks() {
        Preconditions.checkState(this.isInitialized(), "You must first initialize the source");

        // When running there are two pipelines per track, so 4 pipelines mean 2 tracks. In the
        // fallback case this gives 1 even though no control counted as video.
        if (pipelines.size() > 0) {
            return pipelines.size() / 2;
        }

        int count = 0;
        for (RtspControlUri uri : rtspStreamer.getControlUris().values()) {
            if (uri.getControlType() == ControlType.TRACK && uri.getMediaType().is(MediaType.ANY_VIDEO_TYPE)) {
                count++;
            }
        }

        return count;
    }

    public static Builder builder() {
        return new Builder();
    }

    private TransportCoercion selectTransportCoercionMethod() {
        return RtspTransportHelper.selectTransportCoercionMethod(transportPreference, coercionSupported);
    }

    @Override
    public synchronized Optional<MulticastInformation> getMulticastConnectionInformation() {
        Preconditions.checkState(this.isInitialized(), "You must first initialize the source");

        if (rtspStreamer != null && rtspStreamer.isMulticast()) {
            MulticastInformation.Builder connectionBuilder = MulticastInformation.builder();

            for (RtspControlUri control : rtspStreamer.getControlUris().values()) {
                if (control.getMediaType().is(MediaType.ANY_VIDEO_TYPE) && control.getHostAndPortOpt().isPresent()) {
                    // Each video control with a known host and port contributes its payload type
                    // byte paired with that connection.
                    connectionBuilder.addPayloadAndConnection(control.getRtpMap().get().getPayloadTypeByte(), control.getHostAndPortOpt().get());
                }
            }

            return Optional.of(connectionBuilder.build());
        } else {
            return Optional.empty();
        }
    }

    /* convenience method to reset rtspStreamer */
    protected void reInitialize() {
        // Drops the receiver and stops streaming before the streamer is replaced. When
        // uninitialized, this only initializes. The receiver lock is taken before the object
        // monitor, in the order setRTPReceiver takes them.
        try (Resource l = rtpReceiverLock.tryLock(10, TimeUnit.SECONDS)) {
            synchronized (this) {
                if (this.rtspStreamer != null) {
                    clearRTPReceiver();
                    // Nulling the streamer here guarantees that initialize below builds a new one
                    // rather than returning early.
                    this.rtspStreamer = null;
                }
                initialize();
            }
        }
    }

    protected synchronized RtspResponse setParamater(ImmutableMap<String, String> headers, Optional<String> body)
            throws RtspClientException {
        Preconditions.checkState(this.isInitialized(), "You must first initialize the source");

        return this.rtspStreamer.setParamater(headers, body);
    }

    protected synchronized RtspResponse play(ImmutableMap<String, String> headers) throws RtspClientException {
        Preconditions.checkState(this.isInitialized(), "You must first initialize the source");

        return rtspStreamer.play(headers);
    }

    private synchronized int createAndStartPipelines(RtspControlUri controlUri,
                                                     RtcpTimestampCorrelator tsc,
                                                     int trackNumber) {
        int clockRate = DEFAULT_CLOCK_RATE;
        // Uses the rtpmap clock rate when present; otherwise uses the default.
        if (controlUri.getRtpMap().isPresent()) {
            clockRate = controlUri.getRtpMap().get().getClockRate();
        }

        LiveRtpClock clock = new LiveRtpClock(clockRate);

        // The per-track transform is built from this track's clock and control URI.
        Transform xf = tsc.getTrackTransform(clock, controlUri);

        Pipeline pipe = null;
        Pipeline upper = null;

        // With a media receiver, the streamer writes into a replicator whose two sources feed the
        // media receiver and the upper pipeline. Without one, the streamer writes straight into
        // the transform, which is also the upper pipeline's source.
        if (mediaReceiver.isPresent()) {
            Replicator replicator = new Replicator();
            replicator.setQueueSize(DEFAULT_QUEUE_SIZE);
            replicators.add(replicator);

            mediaReceiver.get().addPipeline(replicator.createSource(),
                                            new TrackInformation(trackNumber, controlUri.getMediaType(), controlUri.getRtpMap()));
            // setup returns the lower pipeline, which writes into the replicator.
            pipe = rtspStreamer.setup(controlUri, replicator, clock);

            upper = Pipeline.builder()
                            .source(replicator.createSource())
                            .transform(xf)
                            .sink(new RTPSink(trackNumber))
                            .build();

            pipe.start();
            upper.start();
            // The media receiver's start runs once for each track set up.
            mediaReceiver.get().start();
        } else {
            pipe = rtspStreamer.setup(controlUri, xf, clock);

            upper = Pipeline.builder().source(xf).sink(new RTPSink(trackNumber)).build();

            pipe.start();
            upper.start();
        }
        // Added lower then upper, two per track, which getNumberOfTracks relies on.
        pipelines.add(pipe);
        pipelines.add(upper);

        return clockRate;
    }

    protected final class RTPSink implements Sink {
        private int trackNo;

        public RTPSink(int trackNo) {
            this.trackNo = trackNo;
        }

        @Override
        public boolean writeBuffer(WrappedBuffer rtpBuffer) {
            // Holding the receiver lock means the receiver cannot be swapped or cleared while a
            // packet is being handed over.
            try (Resource l = rtpReceiverLock.tryLock(10, TimeUnit.SECONDS)) {
                if (rtpReceiver.isPresent()) {
                    RTPReceiver receiver = rtpReceiver.get();
                    RTPPacket frame = RTPPacket.builder()
                                               .data(rtpBuffer.getBufferForRead().nioBuffer())
                                               .dateTime(rtpBuffer.getTimeReferenceOpt().orElse(DateTime.now(DateTimeZone.UTC)))
                                               .trackNumber(trackNo)
                                               .build();
                    receiver.newRTPPacket(frame);
                }
            }

            // Returns true even with no receiver present, in which case the packet is simply
            // dropped.
            return true;
        }

        @Override
        public void stop() {
            /* no-op */
        }
    }

    public static class Builder extends BaseBuilder<Builder> {
        public RtspVideoDataSource build() {
            return new RtspVideoDataSource(this);
        }
    }

    /**
     * The self type T lets subclass builders chain these setters and keep their own type.
     */
    protected static class BaseBuilder<T extends BaseBuilder<?>> {
        private String id;
        private boolean coercionSupported;
        private MediaReceiver mediaReceiver;

        private boolean disableTcpKeepalives;
        private boolean disableRtspKeepalives;

        protected Optional<Credentials> creds;

        private Optional<URI> unicastRtspEndpoint;
        private Optional<URI> multicastRtspEndpoint;
        private TransportPreference transportPreference;
        private VideoEncoderConfiguration encoderConfig;
        private Optional<Pair<Integer, Integer>> multicastPorts;
        private RtcpTimestampCorrelator rtcpTimestampCorrelator;

        public BaseBuilder() {
            clear();
        }

        /**
         * Restores defaults but leaves transportPreference and the timestamp correlator unchanged.
         */
        @SuppressWarnings("unchecked")
        public T clear() {
            this.id = null;
            this.encoderConfig = null;
            this.coercionSupported = false;
            this.creds = Optional.empty();
            this.disableRtspKeepalives = false;
            this.disableTcpKeepalives = false;
            this.unicastRtspEndpoint = Optional.empty();
            this.multicastRtspEndpoint = Optional.empty();
            this.mediaReceiver = null;
            this.multicastPorts = Optional.empty();
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T withId(String id) {
            this.id = Objects.requireNonNull(id);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T withEncoderConfiguration(VideoEncoderConfiguration config) {
            // A configuration must be supplied before build, because the constructor rejects a
            // null one.
            this.encoderConfig = Objects.requireNonNull(config);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T withUnicastRtspEndpoint(URI rtspEndpoint) {
            this.unicastRtspEndpoint = Optional.ofNullable(rtspEndpoint);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T withMulticastRtspEndpoint(URI rtspEndpoint) {
            this.multicastRtspEndpoint = Optional.ofNullable(rtspEndpoint);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T withTranportPreference(TransportPreference preference) {
            this.transportPreference = Objects.requireNonNull(preference);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T withRtcpTimestampCorrelator(final RtcpTimestampCorrelator rtcpTimestampCorrelator) {
            // Null is accepted; the constructor then creates a default correlator.
            this.rtcpTimestampCorrelator = rtcpTimestampCorrelator;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T disableRtspKeepAlives() {
            this.disableRtspKeepalives = true;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T disableTcpKeepAlives() {
            this.disableTcpKeepalives = true;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T withMediaReceiver(MediaReceiver receiver) {
            this.mediaReceiver = Objects.requireNonNull(receiver);
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T withCoercionSupport() {
            coercionSupported = true;
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        public T withCredentials(Credentials credentials) {
            this.creds = Optional.ofNullable(credentials);
            return (T) this;
        }

        public T withMulticastPorts(Pair<Integer, Integer> ports) {
            this.multicastPorts = Optional.ofNullable(ports);
            return (T) this;
        }
    }

    @Override
    public synchronized boolean isSessionHealthy() {
        // Returns false before initialize without touching the streamer.
        return isInitialized() && rtspStreamer.isMulticastSessionHealthy();
    }

    @Override
    public synchronized void connectMulticastStreams() {
        Preconditions.checkState(this.isInitialized(), "You must first initialize the source");

        rtspStreamer.rejoinMulticastGroups();
    }

    @Override
    public synchronized void disconnectMulticastStreams() {
        Preconditions.checkState(this.isInitialized(), "You must first initialize the source");

        rtspStreamer.leaveMulticastGroups();
    }
}
