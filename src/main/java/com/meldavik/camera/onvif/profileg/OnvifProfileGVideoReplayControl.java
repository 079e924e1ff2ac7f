/*
 * Plays back recorded video from an RTSP server that supports ONVIF replay, and hands each
 * received RTP packet to a registered RTPReceiver. The constructor runs init, which sends DESCRIBE
 * and then one SETUP per video track over interleaved TCP, falling back to UDP if the server
 * rejects that transport. Each track gets its own pipeline: the source feeds OnvifHeaderParser,
 * which stamps packets with playback time and a track number, then a time filter shared by every
 * track, then RTPSink. Callers then use setPlayRange, setPlayDirection and setIFrameInterval to
 * shape the next PLAY request, which resume sends.
 */
package com.meldavik.camera.onvif.profileg;

import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.MulticastInformation;
import com.meldavik.camera.driver.api.RTPPacket;
import com.meldavik.camera.driver.api.RTPReceiver;
import com.meldavik.camera.driver.api.ReplayControl;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoReceiver;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.reception.TimeFilter;
import com.meldavik.stargate.media.pipeline.reception.UdpSource;
import com.meldavik.stargate.media.rtp.OnvifPlaybackRtpHeader;
import com.meldavik.stargate.media.rtp.RtpPacket;
import com.meldavik.stargate.media.rtsp.Range;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspRequestBuilder;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.RtspUtils;
import com.meldavik.stargate.media.rtsp.Session;
import com.meldavik.stargate.media.rtsp.TransportParameters;
import com.meldavik.stargate.media.rtsp.TransportTypeEnum;
import com.meldavik.stargate.media.rtsp.client.RtspClient;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;
import com.meldavik.stargate.media.rtsp.client.RtspInterleavedPipelineAdapter;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.threading.AdvancedLock;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.sdp.SessionDescription;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnvifProfileGVideoReplayControl extends VideoDataSource implements ReplayControl {
    private static final Logger LOG = LoggerFactory.getLogger(OnvifProfileGVideoReplayControl.class);
    /**
     * Value of the Frames header; resume may append a minimum interval in milliseconds.
     */
    private static final String INTRA = "intra";

    /**
     * Sent as the PLAY Scale: 1 plays forward, -1 plays backward.
     */
    private double scale = 1;
    private Range rangeHeader;
    /**
     * False until a PLAY has carried rangeHeader; setPlayRange clears it so the next resume sends
     * the new range.
     */
    private boolean sentRange = false;
    /**
     * Negative (the default -1) means no Frames header; 0 asks for key frames only; a positive
     * value also sets the gap between them.
     */
    private int intervalMilliSeconds = -1;
    private RtspClient client;
    private URI rtspUri;
    private Map<URI, RtspControlUri> controlUris;
    /**
     * Starts true, so a pause before the first successful resume sends no PAUSE request.
     */
    private AtomicBoolean paused = new AtomicBoolean(true);
    private String sessionId;
    private Collection<Pipeline> pipes = new ArrayList<>();
    private AdvancedLock rtpReceiverLock = new AdvancedLock();
    private Optional<RTPReceiver> rtpReceiver = Optional.empty();
    private boolean endBitReceived = false;
    private boolean initialized = false;
    /**
     * Becomes true for good once a TCP SETUP is rejected with UNSUPPORTED_TRANSPORT.
     */
    private boolean streamUdp = false;
    private VideoEncoderConfiguration videoEncoderConfiguration;
    /**
     * One instance shared by every track pipeline, so a single setPlayRange call updates all of
     * them.
     */
    private TimeFilter timeFilter = new TimeFilter(Optional.empty(), Optional.empty());
    /**
     * Seconds; lowered to the smallest session timeout any SETUP response reports.
     */
    private long keepaliveTime = 60;
    private KeepAlive keepAlives;

    private class OnvifHeaderParser extends AbstractTransform {
        /**
         * Starts at the epoch and keeps the last header's time, so packets with no ONVIF extension
         * get the time of the latest packet that had one.
         */
        private DateTime frameTime = new DateTime(0);
        private final int track;

        public OnvifHeaderParser(int track) {
            this.track = track;
        }

        @Override
        public boolean writeBuffer(WrappedBuffer rtpBuffer) {
            RtpPacket packet = RtpPacket.decode(rtpBuffer.getBufferForRead().slice());
            // Only packets whose extension header ID matches this value are decoded as ONVIF
            // playback headers; all other packets pass through with the previous time.
            if (packet.hasExtension() && packet.extensionHeaderData() == 0xABAC) {
                OnvifPlaybackRtpHeader onvifHdr = OnvifPlaybackRtpHeader.decode(packet.extensionData());
                frameTime = onvifHdr.getTime();
                // The OR keeps the flag set once any track has reported the end bit, and
                // isFinished reads it.
                endBitReceived = endBitReceived | onvifHdr.isEBitSet();
                LOG.debug("ONVIF header {} {}", onvifHdr.getTime(), endBitReceived);
            }
            LOG.debug("Recv packet {} {}", frameTime, packet.data().readableBytes());
            rtpBuffer.setTimeReference(frameTime);
            // The track number is 1-based and sent downstream as the channel byte.
            rtpBuffer.setChannel((byte) track);
            return pushBuffer(rtpBuffer);
        }
    }

    protected final class RTPSink implements Sink {
        @Override
        public boolean writeBuffer(WrappedBuffer rtpBuffer) {
            // Waits up to one second for the receiver lock, so delivery cannot overlap
            // setRTPReceiver or clearRTPReceiver.
            try (Resource ignored = rtpReceiverLock.tryLock(1, TimeUnit.SECONDS)) {
                if (rtpReceiver.isPresent()) {
                    RTPReceiver receiver = rtpReceiver.get();

                    ByteBuf buf = rtpBuffer.getBufferForRead();
                    RTPPacket frame = RTPPacket.builder()
                            .data(buf.nioBuffer())
                            .dateTime(rtpBuffer.getTimeReferenceOpt().get())
                            .trackNumber((int) rtpBuffer.getChannel())
                            .build();
                    receiver.newRTPPacket(frame);
                }
            }

            // Returns true even when no receiver is set, in which case the packet is simply not
            // delivered.
            return true;
        }

        @Override
        public void stop() {
            // Nothing to do
        }
    }

    public OnvifProfileGVideoReplayControl(URI uri, DateTime initialTime, VideoEncoderConfiguration videoEncoderConfiguration) {
        this.rtspUri = uri;
        this.videoEncoderConfiguration = videoEncoderConfiguration;
        // Runs the RTSP setup during construction, so a failure there is thrown from the
        // constructor.
        init(initialTime);
    }

    @Override
    public String getId() {
        return rtspUri.toString();
    }

    @Override
    public boolean isInitialized() {
        // True once at least one track pipeline exists; resume checks the separate initialized
        // flag instead.
        return !pipes.isEmpty();
    }

    public void start() {
        // Nothing to do
    }

    @Override
    public Optional<MulticastInformation> getMulticastConnectionInformation() {
        return Optional.empty();
    }

    private void init(DateTime initialTime) {
        // Relies on pipes being empty, which holds only until the first track is set up.
        Preconditions.checkState(!isInitialized(), "Already initialized");

        LOG.info("Initializing replay to {}", initialTime);

        rangeHeader = Range.fromStartTime(initialTime);

        try {
            try (Transaction<RuntimeException> tx = Transaction.begin()) {
                // stop is registered as the rollback action, and tx.end() is reached only after
                // every track and the keep-alive have been set up.
                tx.registerRollbackAction(OnvifProfileGVideoReplayControl.this::stop);

                client = new RtspClient(rtspUri);
                client.inititialize();

                RtspResponse response = client.describe(rtspUri);
                if (!response.status().equals(RtspResponseStatuses.OK)) {
                    throw new RuntimeException(String.format("DESCRIBE to '%s' failed with: %s", rtspUri, response.status()));
                }

                URI contentBase = RtspUtils.selectBaseUri(response, rtspUri);
                SessionDescription sdp = response.getContentAsSdp();

                // Maps each URI to its control entry; the stream below picks out the video tracks
                // in the map's iteration order, which getSourceParameters repeats.
                controlUris = RtspUtils.parseSessionDescriptionControlUris(sdp, contentBase);

                RtspInterleavedPipelineAdapter adapter = client.getInterleavedAdapter();

                controlUris.values().stream()
                        .filter(r -> r.getControlType() == RtspControlUri.ControlType.TRACK)
                        .filter(r -> r.getMediaType().is(MediaType.ANY_VIDEO_TYPE))
                        .forEach(trackUri -> {
                            if (streamUdp) {
                                setupUdpStreaming(trackUri);
                            } else {
                                try {
                                    setupRtspTcpStreaming(adapter, trackUri);
                                } catch (RtspClientException rtspEx) {
                                    // Only UNSUPPORTED_TRANSPORT triggers the fallback; any other
                                    // status, or none at all, is rethrown.
                                    if (!RtspResponseStatuses.UNSUPPORTED_TRANSPORT.equals(rtspEx.getStatus().orElse(null))) {
                                        throw rtspEx;
                                    }

                                    // Once set, the remaining tracks skip the TCP attempt and go
                                    // straight to UDP.
                                    streamUdp = true;
                                    setupUdpStreaming(trackUri);
                                }
                            }
                        });

                // Created after all SETUP requests, so it gets the final session id and the
                // smallest timeout seen.
                keepAlives = new KeepAlive(keepaliveTime, client, contentBase, sessionId);
                keepAlives.startAsync();

                initialized = true;

                tx.end();
            }
        } catch (Exception ex) {
            // Every exception is rethrown wrapped, runtime ones included.
            throw new RuntimeException(ex);
        }
    }

    void setupRtspTcpStreaming(RtspInterleavedPipelineAdapter adapter, RtspControlUri trackUri) {
        // Each track takes two interleaved channels, an odd data channel and the next one up: the
        // first track gets 1 and 2, the second 3 and 4.
        int channelNumber = pipes.size() * 2 + 1;

        RtspRequestBuilder req = new RtspRequestBuilder(RtspMethods.SETUP, trackUri.getControlUri());
        req.session(sessionId)
                .header("Require", "onvif-replay")
                .transport(TransportParameters.builder()
                        .transportType(TransportTypeEnum.RTSP_INTERLEAVED)
                        .interleavedChannels(Pair.of(channelNumber, channelNumber + 1))
                        .build()
                        .toString())
                .build();

        RtspResponse setupResponse = client.sendRequest(req.build());
        if (!setupResponse.status().equals(RtspResponseStatuses.OK)) {
            throw new RuntimeException(String.format("SETUP to '%s' failed with: %s", rtspUri, setupResponse.status()));
        }

        // Each SETUP response replaces sessionId, and later SETUP, PLAY, PAUSE and TEARDOWN
        // requests send the stored value.
        sessionId = setupResponse.getSession().get().id();
        // For example, if the server reports a 30-second timeout, keepaliveTime drops from 60 to
        // 30.
        keepaliveTime = Math.min(keepaliveTime, setupResponse.getSession().get().timeoutInSeconds());

        Pipeline.Builder builder = Pipeline.builder();
        // Reads the data channel only, so nothing in this class handles the second channel of the
        // pair.
        builder.source(adapter.getChannelAdapter(channelNumber))
                .transform(new OnvifHeaderParser(pipes.size() + 1))
                .transform(timeFilter)
                .sink(new RTPSink());
        Pipeline pipeline = builder.build();
        pipeline.start();
        pipes.add(pipeline);
    }


    void setupUdpStreaming(RtspControlUri trackUri) {
        try {
            try (Transaction<RuntimeException> tx = Transaction.begin()) {
                // One UDP channel, read below as channel 0; the base port and the port after it
                // are offered as client ports.
                UdpSource src = new UdpSource(trackUri.getControlUri().getHost(), 1);
                // Closes the socket if the SETUP or the pipeline build fails before tx.end().
                tx.registerRollbackAction(src::shutdown);

                TransportParameters tp = TransportParameters.builder()
                        .clientPorts(Pair.of(src.getBasePort(), src.getBasePort() + 1))
                        .transportType(TransportTypeEnum.UDP_UNICAST)
                        .build();

                RtspRequestBuilder req = new RtspRequestBuilder(RtspMethods.SETUP, trackUri.getControlUri());
                req.session(sessionId)
                        .transport(tp.toString())
                        .header("Require", "onvif-replay")
                        .build();

                RtspResponse setupResponse = client.sendRequest(req.build());
                if (!setupResponse.status().equals(RtspResponseStatuses.OK)) {
                    throw new RuntimeException(String.format("SETUP to '%s' failed with: %s", rtspUri, setupResponse.status()));
                }

                sessionId = setupResponse.getSession().get().id();
                keepaliveTime = Math.min(keepaliveTime, setupResponse.getSession().get().timeoutInSeconds());

                Pipeline.Builder builder = Pipeline.builder();
                builder.source(src.getChannel(0))
                        .transform(new OnvifHeaderParser(pipes.size() + 1))
                        .transform(timeFilter)
                        .sink(new RTPSink());

                Pipeline pipeline = builder.build();
                pipeline.start();
                // The pipeline is only recorded after it has started, so getNumberOfTracks counts
                // started tracks only.
                pipes.add(pipeline);

                tx.end();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void pause() {
        // getAndSet makes repeated pause calls send a single PAUSE until resume clears the flag.
        if (!paused.getAndSet(true)) {
            RtspRequest req = new RtspRequestBuilder(RtspMethods.PAUSE, rtspUri)
                    .session(sessionId)
                    .build();
            client.sendRequest(req);
        }
    }

    @Override
    public void setPlayRange(DateTime startTime, Optional<DateTime> endTimeOpt) {
        if (endTimeOpt.isPresent()) {
            // The server range is padded by the I-frame interval, or by at least one second, while
            // the time filter gets the exact end. With an interval of 2000, an end of 10:00:00 is
            // requested as 10:00:02; with -1 or 500 it becomes 10:00:01.
            rangeHeader = Range.fromParts(startTime, endTimeOpt.get().plus(Math.max(intervalMilliSeconds, 1000)));
            timeFilter.setStartAndEndTimes(Optional.empty(), endTimeOpt);
        } else {
            // With no end, the filter's limits are cleared so it does not cut playback short.
            rangeHeader = Range.fromStartTime(startTime);
            timeFilter.setStartAndEndTimes(Optional.empty(), Optional.empty());
        }

        // The new range takes effect only on the next resume.
        sentRange = false;
    }

    @Override
    public void setPlayDirection(PlayDirection direction) {
        scale = direction == PlayDirection.FORWARD ? 1 : -1;
    }

    @Override
    public void setIFrameInterval(int intervalMilliSeconds) {
        this.intervalMilliSeconds = intervalMilliSeconds;
    }

    @Override
    public void resume() {
        try {
            // Inside the try, so even this state failure reaches the caller wrapped with the
            // stream URI.
            Preconditions.checkState(initialized, "Must be initialized before starting");

            RtspRequestBuilder builder = new RtspRequestBuilder(RtspMethods.PLAY, rtspUri);
            // Range and Immediate go only on the first PLAY after init or setPlayRange; a resume
            // after pause continues from where the server stopped.
            if (!sentRange) {
                builder.range(rangeHeader);
                builder.header("Immediate", "yes");
            }
            if (intervalMilliSeconds == 0) {
                builder.header("Frames", INTRA);
            } else if (intervalMilliSeconds > 0) {
                // For example, an interval of 500 gives "intra/500".
                builder.header("Frames", String.format("%s/%d", INTRA, intervalMilliSeconds));
            }

            if (!streamUdp) {
                // Only interleaved TCP playback asks the server to skip real-time pacing; over UDP
                // the server paces the stream, which isRateControlled reports.
                builder.header("Rate-Control", "no");
            }

            builder.header("Require", "onvif-replay");
            builder.scale(scale);
            builder.session(sessionId);

            RtspResponse response = client.sendRequest(builder.build());
            if (!response.status().equals(RtspResponseStatuses.OK)) {
                throw new RuntimeException(String.format("PLAY to '%s' failed with: %s", rtspUri, response.status()));
            }

            // Set only after an OK response, so a failed PLAY sends the range again on the next
            // try.
            sentRange = true;
            paused.set(false);
        } catch (Exception e) {
            throw new RuntimeException(String.format("Failed to start RTSP streaming for '%s'", rtspUri), e);
        }
    }

    @Override
    public boolean isRateControlled() {
        return streamUdp;
    }

    public boolean isFinished() {
        // Playback counts as finished once any track reports the end bit or the shared time filter
        // has discarded a packet beyond the end time.
        if (endBitReceived || timeFilter.hasDiscarded()) {
            LOG.debug("End is nigh: {} {}", endBitReceived, timeFilter.hasDiscarded());
            return true;
        }

        return false;
    }

    private void sendTeardown() {
        // Skipped when the connection is gone or no SETUP has returned a session; the request is
        // sent asynchronously with a 50 ms wait so stop is not held up.
        if (client.isConnected() && sessionId != null) {
            client.asyncRequest(new RtspRequestBuilder(RtspMethods.TEARDOWN, rtspUri).session(sessionId).build(), 50, TimeUnit.MILLISECONDS);
        }
    }


    @Override
    public void stop() {
        // Each step runs even if an earlier one fails, and the errors are logged as one warning.
        // The receiver lock is destroyed first, then the pipelines stop, so teardown and close
        // happen after packet delivery ends. Because init uses stop as its rollback, keepAlives
        // may still be null here.
        Suppressor.start()
                .doSuppressed(rtpReceiverLock::destroy)
                .doSuppressedForEach(pipes, Pipeline::stop)
                .doSuppressed(this::sendTeardown)
                .conditionallyDoSuppressed(keepAlives != null, () -> keepAlives.stopAsync())
                .doSuppressed(client::close)
                .suppress(LOG::warn);
    }

    public VideoEncoderConfiguration getVideoEncoderConfiguration() {
        return videoEncoderConfiguration;
    }

    // Not supported; video is delivered through the RTP receiver.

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
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isRTPSupported() {
        return true;
    }

    @Override
    public void setRTPReceiver(RTPReceiver receiver) {
        // Waits up to ten seconds for the lock held by RTPSink while a packet is delivered.
        try (Resource ignored = rtpReceiverLock.tryLock(10, TimeUnit.SECONDS)) {
            rtpReceiver = Optional.of(receiver);
        }
    }

    @Override
    public Optional<RTPReceiver> getRTPReceiver() {
        // Read without the lock.
        return rtpReceiver;
    }

    @Override
    public void clearRTPReceiver() {
        try (Resource ignored = rtpReceiverLock.tryLock(10, TimeUnit.SECONDS)) {
            rtpReceiver = Optional.empty();
        }
    }

    public Optional<String> getSourceParameters(int trackNumber) {
        // trackNumber is 0-based, as the API counts, and uses the same filters and order as init;
        // index 0 is the track OnvifHeaderParser marks as channel 1. A value outside 0..track
        // count - 1 throws.
        return controlUris.values().stream()
                .filter(r -> r.getControlType() == RtspControlUri.ControlType.TRACK)
                .filter(r -> r.getMediaType().is(MediaType.ANY_VIDEO_TYPE))
                .collect(Collectors.toList())
                .get(trackNumber)
                .getFmtp();
    }

    @Override
    public int getNumberOfTracks() {
        // One pipeline per video track that was set up.
        return pipes.size();
    }

    @Override
    public boolean isSessionHealthy() {
        // Health depends only on the keep-alive service started in init.
        return keepAlives.isHealthy();
    }
}
