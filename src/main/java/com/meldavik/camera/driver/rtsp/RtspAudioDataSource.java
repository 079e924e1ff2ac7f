/*
 * Delivers one audio track from an RTSP stream to a registered AudioReceiver. initialize creates
 * an RtspStreamer on the endpoint chosen from the transport preference and reads the audio
 * configuration. start wires the first audio track into two pipelines: the streamer's pipeline,
 * and an upper pipeline that runs the track's timestamp transform through a depacketizer into
 * AudioSink. stop tears both down and drops the streamer, so initialize must run again before the
 * next start. setAudioReceiver starts streaming and clearAudioReceiver stops it, and each holds
 * the receiver lock before taking the object monitor.
 */
package com.meldavik.camera.driver.rtsp;

import com.google.common.base.Preconditions;
import com.google.common.net.HostAndPort;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.AudioData;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.AudioFormat;
import com.meldavik.camera.driver.api.AudioReceiver;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.MulticastInformation;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.reception.MediaDepacketizer;
import com.meldavik.stargate.media.rtsp.SdpRtpMap;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspAudioDataSource extends AudioDataSource {

    private static final Logger LOG = LoggerFactory.getLogger(RtspAudioDataSource.class);

    /**
     * stale forces the next refreshConfigIfStale to query the audio configuration again, and
     * started makes start return early when already running. Both are read and written under the
     * object monitor.
     */
    private boolean stale, started;

    private String dataSourceId;
    private List<Pipeline> pipelines;
    private AudioStreamQueryUtil.AudioConfiguration config;
    private RtspStreamer rtspStreamer;
    private boolean coercionSupported;
    /**
     * Guards audioReceiver against the sink's delivery path. Callers that also need the monitor
     * take this lock first, so the two locks are always taken in one order.
     */
    private final Lock audioReceiverLock = new ReentrantLock();

    private boolean disableTcpKeepAlives;
    private boolean disableRtspKeepAlives;
    private Optional<Credentials> credentials;
    private Optional<URI> unicastRtspEndpoint;
    private Optional<URI> multicastRtspEndpoint;
    private TransportPreference transportPreference;

    private volatile Optional<AudioReceiver> audioReceiver;
    private RtcpTimestampCorrelator tsc;

    protected RtspAudioDataSource(BaseBuilder<?> builder) {

        this.stale = true;
        this.started = false;
        this.pipelines = new ArrayList<>(1);
        this.audioReceiver = Optional.empty();

        this.dataSourceId = builder.id;
        this.coercionSupported = builder.coercionSupported;
        this.disableTcpKeepAlives = builder.disableTcpKeepAlives;
        this.disableRtspKeepAlives = builder.disableRtspKeepAlives;
        this.credentials = builder.credentials;
        this.unicastRtspEndpoint = builder.unicastRtspEndpoint;
        this.multicastRtspEndpoint = builder.multicastRtspEndpoint;
        this.transportPreference = builder.transportPreference;
        // Without a correlator from the builder, each source gets its own new one.
        this.tsc = Optional.ofNullable(builder.rtcpTimestampCorrelator)
                .orElseGet( RtcpTimestampCorrelator::new) ;
    }

    @Override
    public synchronized void initialize() {
        // A second call keeps the existing streamer and configuration.
        if(isInitialized()){ return; }

        this.rtspStreamer = new RtspStreamer(this.selectRtspEndpoint(),
                this.credentials.orElse(null),
                this.disableTcpKeepAlives,
                this.disableRtspKeepAlives,
                this.selectTransportCoercionMethod(),
                Optional.empty());

        // stale is set at construction and by stop, so this always queries the new streamer. A
        // stream with no audio control fails here with the RuntimeException from
        // AudioStreamQueryUtil.
        this.refreshConfigIfStale();
    }

    @Override
    public synchronized boolean isInitialized() {
        // Initialized means a streamer exists. stop clears the streamer, so a stopped source reads
        // as uninitialized.
        return this.rtspStreamer != null;
    }

    @Override
    public synchronized void setTransportPreference(TransportPreference transportPreference) {
        // Only a real change tears the session down. Afterwards the source is uninitialized, and
        // the next initialize picks the endpoint and coercion for the new preference.
        if(this.transportPreference != transportPreference) {
            this.transportPreference = transportPreference;
            if(this.isInitialized()) this.stop();
        }
    }

    @Override
    public synchronized void start() {
        if (started) {
            return;
        }

        // Because stop drops the streamer, starting again after stop needs initialize first, or
        // this check throws IllegalStateException.
        Preconditions.checkState(this.isInitialized(), "You must first initialize the source");
        this.refreshConfigIfStale();

        Map<URI, RtspControlUri> controls = this.rtspStreamer.getControlUris();
        Preconditions.checkState(!controls.isEmpty());

        try(Transaction<RuntimeException> tx = Transaction.begin()) {
            // stop() is the rollback, and tx.end() is reached only when every step has passed. A
            // failure in setup, in a pipeline start or in the no-audio check therefore tears down
            // whatever was already built.
            tx.registerRollbackAction(()->this.stop());
            for (RtspControlUri control : controls.values()) {

                // we just want to grab the first audio stream
                if (control.getControlType() == RtspControlUri.ControlType.TRACK && control.getMediaType().is(MediaType.ANY_AUDIO_TYPE)) {

                    // RTP clock running at the track's clock rate, else at the queried config's
                    int clockRate = control.getRtpMap().map(SdpRtpMap::getClockRate).orElse(this.config.sampleRate);
                    LiveRtpClock clock = new LiveRtpClock(clockRate);
                    // xf is handed to rtspStreamer.setup below and is also the source of the upper
                    // pipeline, so it is where the two pipelines meet.
                    Transform xf = this.tsc.getTrackTransform(clock, control);

                    Pipeline upper = Pipeline.builder()
                        .source(xf)
                        .transform(MediaDepacketizer.getDepacketizerFor(control.getMediaType()))
                        .sink(new AudioSink())
                        .build();

                    Pipeline pipe = rtspStreamer.setup(control, xf, clock);

                    pipelines.add(pipe);
                    pipelines.add(upper);

                    // The streamer's pipeline starts before the upper one, and rtspStreamer.start
                    // runs only after both have started.
                    pipe.start();
                    upper.start();
                    break; // we just want one audio stream
                }
            }

            // Empty means no control was both a TRACK and an audio type. The rollback then stops
            // the source and drops the streamer.
            if (this.pipelines.isEmpty()) {
                throw new RuntimeException("This rtsp has no audio!");
            }

            rtspStreamer.start();
            this.started = true;
            tx.end();
        }

    }

    @Override
    public synchronized void stop() {
        // Logs the endpoint picked by the current preference. When called from
        // setTransportPreference, this is already the new preference's endpoint.
        LOG.info("Stopping streaming for {}", this.selectRtspEndpoint());
        // The streamer stop runs only when a streamer exists, so calling stop twice or before
        // initialize does not touch a null streamer.
        Suppressor suppressor = Suppressor.start()
                .conditionallyDoSuppressed(this.rtspStreamer != null, () -> this.rtspStreamer.stop())
                .doSuppressedForEach(pipelines, Pipeline.STOP_ACTION);

        // State is reset before suppressor.finish(), so the source counts as stopped, stale and
        // uninitialized even if finish reports a failure from a stop action.
        this.pipelines.clear();
        this.stale = true;
        this.started = false;
        this.rtspStreamer = null;

        suppressor.finish();
    }

    public String getId() {
        return dataSourceId;
    }

    public URI getRtspEndpoint() {
        return this.selectRtspEndpoint();
    }

    class AudioSink implements Sink {

        @Override
        public boolean writeBuffer(WrappedBuffer audioBuffer) {

            // The lock is taken per buffer. A receiver change through setAudioReceiver or
            // clearAudioReceiver waits until the current frame has been delivered, and no frame
            // reaches a receiver after it has been cleared.
            RtspAudioDataSource.this.audioReceiverLock.lock();
            try {
                if (RtspAudioDataSource.this.audioReceiver.isPresent()) {
                    AudioReceiver receiver = RtspAudioDataSource.this.audioReceiver.get();
                    AudioData frame = new AudioData();

                    // Uses the buffer's time reference when present, else the current time in UTC.
                    frame.setDateTime(audioBuffer.getTimeReferenceOpt().orElse(DateTime.now(DateTimeZone.UTC)));
                    frame.setData(audioBuffer.getBufferForRead().nioBuffer());

                    receiver.newDataFrame(frame);
                }
            } finally {
                RtspAudioDataSource.this.audioReceiverLock.unlock();
            }

            // Returns true whether or not a receiver was set, and drops the frame when none is.
            return true;
        }

        @Override
        public void stop() {
            // nothing to do here
        }

    }

    @Override
    public AudioFormat getAudioFormat() {
        // Each config getter throws IllegalStateException when the source is not initialized,
        // including after stop. Otherwise it queries again only if the config is stale.
        this.refreshConfigIfStale();
        return this.config.audioFormat;
    }

    @Override
    public int getSampleRate() {
        this.refreshConfigIfStale();
        return this.config.sampleRate;
    }

    @Override
    public int getSampleSize() {
        this.refreshConfigIfStale();
        return this.config.sampleSize;
    }

    @Override
    public int getNumberOfChannels() {
        this.refreshConfigIfStale();
        return this.config.numberOfChannels;
    }

    @Override
    public void setAudioReceiver(AudioReceiver audioReceiver) {
        // The receiver lock is held while start takes the monitor. A null receiver becomes an
        // empty Optional, but start still runs.
        this.audioReceiverLock.lock();
        try {
            this.audioReceiver = Optional.ofNullable(audioReceiver);
            this.start();
        } finally {
            this.audioReceiverLock.unlock();
        }
    }

    @Override
    public Optional<AudioReceiver> getAudioReceiver() {
        return this.audioReceiver;
    }

    @Override
    public void clearAudioReceiver() {
        this.audioReceiverLock.lock();
        try {
            // Clearing also stops the session and drops the streamer, so a later setAudioReceiver
            // needs initialize first.
            this.audioReceiver = Optional.empty();
            this.stop();
        } finally {
            this.audioReceiverLock.unlock();
        }
    }

    @Override
    public synchronized Optional<MulticastInformation> getMulticastConnectionInformation() {
        // Returns empty for unicast. For multicast, it adds the payload type and host/port of each
        // audio control that has a host and port, and it expects such a control to carry an
        // rtpmap.
        Preconditions.checkState(this.isInitialized(), "You must first initialize the source");

        if (this.rtspStreamer != null && this.rtspStreamer.isMulticast()) {
            MulticastInformation.Builder connectionBuilder = MulticastInformation.builder();

            for (RtspControlUri control : this.rtspStreamer.getControlUris().values()) {
                if (control.getMediaType().is(MediaType.ANY_AUDIO_TYPE) && control.getHostAndPortOpt().isPresent()) {
                    connectionBuilder.addPayloadAndConnection(control.getRtpMap().get().getPayloadTypeByte(), control.getHostAndPortOpt().get());
                }
            }

            return Optional.of(connectionBuilder.build());
        }

        return Optional.empty();
    }

    /**
     * Allows the RTSP connection to be reset, pulling fresh data from the network
     */
    protected void reInitialize() {
        // The receiver lock is taken before the object monitor, in the order setAudioReceiver
        // takes them.
        this.audioReceiverLock.lock();
        try {
            synchronized (this) {
                if(this.rtspStreamer != null) {
                    // clearAudioReceiver stops the session, which already sets rtspStreamer to
                    // null. The registered receiver is dropped and must be set again after
                    // reinitializing.
                    this.clearAudioReceiver();
                    this.rtspStreamer = null;
                }
                // Builds a fresh streamer and, since stop marked the config stale, queries the
                // audio configuration again.
                this.initialize();
            }
        } finally {
            this.audioReceiverLock.unlock();
        }
    }

    private RtspStreamer.TransportCoercion selectTransportCoercionMethod(){
        return RtspTransportHelper.selectTransportCoercionMethod(this.transportPreference, this.coercionSupported);
    }

    private URI selectRtspEndpoint(){
        return RtspTransportHelper.selectRtspEndpoint(this.unicastRtspEndpoint, this.multicastRtspEndpoint, this.transportPreference);
    }

    private synchronized void refreshConfigIfStale() {
        Preconditions.checkState(this.isInitialized(), "You must first initialize the source");

        if (this.stale) {
            // Reads the first audio control of the current streamer. An unknown subtype yields the
            // PCMU defaults of 8000 Hz and one channel.
            this.config = AudioStreamQueryUtil.queryAudioConfig(this.rtspStreamer);
            this.stale = false;
        }
    }

    public synchronized boolean isSessionHealthy(){
        // Returns false rather than throwing when the source is not initialized.
        return this.isInitialized() && this.rtspStreamer.isMulticastSessionHealthy();
    }

    public synchronized void connectMulticastStreams(){
        Preconditions.checkState(this.isInitialized(), "You must first initialize the source");
        // Like disconnectMulticastStreams, this requires an initialized source and leaves the
        // group handling to the streamer.
        this.rtspStreamer.rejoinMulticastGroups();
    }

    public synchronized void disconnectMulticastStreams(){
        Preconditions.checkState(this.isInitialized(), "You must first initialize the source");
        this.rtspStreamer.leaveMulticastGroups();
    }

    /**
     * Gets the {@link RtspAudioDataSource} instance builder.
     *
     * @return the builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * The builder for {@link RtspAudioDataSource}
     *
     */
    public static class Builder extends RtspAudioDataSource.BaseBuilder<Builder> {

        /**
         * Builds the {@link RtspAudioDataSource} instance
         *
         * @return the {@link RtspAudioDataSource} instance
         */
        public RtspAudioDataSource build() {
            return new RtspAudioDataSource(this);
        }
    }

    /**
     * The base builder for {@link RtspAudioDataSource}
     *
     * @param <T>
     *            the builder type
     */
    protected static class BaseBuilder<T extends RtspAudioDataSource.BaseBuilder<?>> {

        protected String id;
        protected boolean coercionSupported;
        protected boolean disableTcpKeepAlives;
        protected boolean disableRtspKeepAlives;
        protected Optional<Credentials> credentials;
        protected Optional<URI> unicastRtspEndpoint;
        protected Optional<URI> multicastRtspEndpoint;
        protected TransportPreference transportPreference;
        private RtcpTimestampCorrelator rtcpTimestampCorrelator;

        /**
         * Create the builder
         */
        public BaseBuilder() {
            clear();
        }

        /**
         * clear the contents of the builder
         *
         * @return the builder
         */
        public T clear() {
            // id stays null unless withId is called, and getId then returns null.
            this.id = null;
            this.coercionSupported = false;
            this.disableTcpKeepAlives = false;
            this.disableRtspKeepAlives = false;
            this.credentials = Optional.empty();
            this.unicastRtspEndpoint = Optional.empty();
            this.multicastRtspEndpoint = Optional.empty();
            this.transportPreference = TransportPreference.DEFAULT;
            // The cast to T is unchecked. It holds because subclasses bind T to themselves, as
            // Builder does.
            return (T) this;
        }

        /**
         * Provide the id for the datasource. This id will be returned from
         * {@link RtspAudioDataSource#getId()} .
         *
         * @param id
         *            the id
         * @return the builder
         */
        public T withId(String id) {
            this.id = Objects.requireNonNull(id);
            return (T) this;
        }

        /**
         * Provide credentials if needed to connect to the stream
         *
         * @param creds
         *            the credentials
         * @return the builder
         */
        public T withCredentials(Optional<Credentials> creds) {
            // Rejects a null Optional, while the Credentials overload maps null to an empty
            // Optional.
            this.credentials = Objects.requireNonNull(creds);
            return (T) this;
        }

        /**
         * Provide credentials if needed to connect to the stream
         *
         * @param creds
         *            the credentials
         * @return the builder
         */
        public T withCredentials(Credentials creds) {
            this.credentials = Optional.ofNullable(creds);
            return (T) this;
        }

        /**
         * Provide rtsp endpoint uri
         *
         * @param endpoint
         *            the endpoint
         * @return the builder
         */
        public T withUnicastRtspEndpoint(URI endpoint) {
            // Null clears the endpoint. RtspTransportHelper decides which of the two endpoints is
            // used, together with the transport preference.
            this.unicastRtspEndpoint = Optional.ofNullable(endpoint);
            return (T) this;
        }

        /**
         * Provide rtsp endpoint uri
         *
         * @param endpoint
         *            the endpoint
         * @return the builder
         */
        public T withMulticastRtspEndpoint(URI endpoint) {
            this.multicastRtspEndpoint = Optional.ofNullable(endpoint);
            return (T) this;
        }

        /**
         * Specify whether the source exposes its streams via multicast or
         * unicast or both
         *
         * @param transportPreference
         *            the transport preference
         * @return the builder
         */
        public T withTransportPreference(TransportPreference transportPreference) {
            this.transportPreference = Objects.requireNonNull(transportPreference);
            return (T) this;
        }

        /**
         * Specify the {@link RtcpTimestampCorrelator} that should be used to
         * correlate the NTP timestamps in the RTCP SR to the reported RTP
         * timestamps
         */
        public T withRtcpTimestampCorrelator(RtcpTimestampCorrelator rtcpTimestampCorrelator) {
            // Null is allowed and makes the built source create its own correlator.
            this.rtcpTimestampCorrelator = rtcpTimestampCorrelator;
            return (T) this;
        }

        /**
         * Specify whether the datasource can coerce a unicast rtsp to a
         * multicast rtsp endpoint
         *
         * @return the builder
         */
        public T withCoercionSupport() {
            // This flag is passed with the transport preference to RtspTransportHelper when
            // initialize picks the streamer's transport coercion.
            this.coercionSupported = true;
            return (T) this;
        }

        /**
         * disable rtsp keep-alives
         *
         * @return the builder
         */
        public T disableRtspKeepAlives() {
            this.disableRtspKeepAlives = true;
            return (T) this;
        }

        /**
         * disable tcp keep-alives
         *
         * @return the builder
         */
        public T disableTcpKeepAlives() {
            this.disableTcpKeepAlives = true;
            return (T) this;
        }

    }
}
