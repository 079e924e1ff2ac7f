/*
 * Opens an RTSP session to a camera for ONVIF replay and feeds the received audio to a registered
 * receiver. The constructor runs init, which sends DESCRIBE, picks the audio tracks from the SDP
 * and sends SETUP for each one, then starts a keep-alive. Each track gets its own pipeline: a
 * depacketizer, then the shared time filter, then an RTPSink that hands frames to the receiver
 * under a lock. PLAY and PAUSE requests drive the flow, and stop tears everything down.
 */
package com.meldavik.camera.onvif.profileg;

import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.AudioData;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.AudioFormat;
import com.meldavik.camera.driver.api.AudioReceiver;
import com.meldavik.camera.driver.api.MulticastInformation;
import com.meldavik.camera.driver.api.ReplayControl;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.reception.MediaDepacketizer;
import com.meldavik.stargate.media.pipeline.reception.PlaybackRtpClock;
import com.meldavik.stargate.media.pipeline.reception.TimeFilter;
import com.meldavik.stargate.media.pipeline.reception.UdpSource;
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

import javax.sdp.SessionDescription;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.onvif.ver10.schema.AudioAttributes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides an Audio Replay streaming session that uses ONVIF Profile G and RTSP to achieve audio replay from the cam.
 */
class OnvifProfileGAudioReplayControl extends AudioDataSource implements ReplayControl {

  private static final Logger LOG = LoggerFactory.getLogger(OnvifProfileGAudioReplayControl.class);
  /**
   * RTSP requires this header once per playback session. After that it can be removed.
   */
  private Range rangeHeader;
  /**
   * Set to true after a successful PLAY, so the Range and Immediate headers go only on the first
   * PLAY after construction or after setPlayRange.
   */
  private boolean sentRange = false;
  private RtspClient client;
  private URI rtspUri;
  /**
   * Control URIs parsed from the DESCRIBE response's SDP, resolved against the content base.
   */
  private Map<URI, RtspControlUri> controlUris;
  /**
   * Starts true, so a pause before the first resume sends no PAUSE request.
   */
  private AtomicBoolean paused = new AtomicBoolean(true);
  /**
   * Null until the first SETUP succeeds; each later SETUP passes it back so all tracks share one
   * session.
   */
  private String sessionId;
  /**
   * One started pipeline per audio track; its size also sets the next interleaved channel pair.
   */
  private Collection<Pipeline> pipes = new ArrayList<>();
  /**
   * Guards rtpReceiver between the pipeline threads in RTPSink and the set and clear methods.
   */
  private AdvancedLock rtpReceiverLock = new AdvancedLock();
  private Optional<AudioReceiver> rtpReceiver = Optional.empty();
  private boolean endBitReceived = false;
  private boolean initialized = false;
  private boolean streamUdp = false;
  /**
   * A single filter instance shared by every pipeline, so setPlayRange updates all tracks at once
   * and isFinished reads one discard flag.
   */
  private TimeFilter timeFilter = new TimeFilter(Optional.empty(), Optional.empty());
  private KeepAlive keepAlives;
  private AudioAttributes audioEncoderConfiguration;
  /**
   * Keep-alive period in seconds; each SETUP lowers it to the server's session timeout if that is
   * shorter, e.g. a 30 s timeout turns 60 into 30.
   */
  private long keepaliveTime = 60l;

  /**
   * Construct a new {@link OnvifProfileGAudioReplayControl} instance and immediately initialize for replay streaming.
   * @param uri URI to reach the media stream
   */
  public OnvifProfileGAudioReplayControl(URI uri, DateTime initialTime, AudioAttributes encoderConfig) {
    this.rtspUri = uri;
    this.audioEncoderConfiguration = encoderConfig;
    // Connects and sets up the tracks right away, so a camera failure surfaces here as a
    // RuntimeException.
    init(initialTime);
  }

  @Override
  public String getId() {
    return rtspUri.toString();
  }

  @Override
  public boolean isInitialized() {
    // Counts as initialized once at least one track pipeline exists, even before any PLAY.
    return !pipes.isEmpty();
  }

  @Override
  public void start() {
    // This method doesn't do anything. Initialization in the constructor takes care of prepping the pipeline for replay.
  }

  @Override
  public Optional<MulticastInformation> getMulticastConnectionInformation() {
    // Optional is empty as multicast addresses are not used for replay
    // which is the only reason this class exists.
    return Optional.empty();
  }

  private void init(DateTime initialTime) {
    // init may run only once per instance, since a second run would add more pipelines and a new
    // client.
    Preconditions.checkState(!isInitialized(), "Already initialized");
    LOG.info("Initializing replay to {}", initialTime);
    rangeHeader = Range.fromStartTime(initialTime);
    try (Transaction<RuntimeException> tx = Transaction.begin()) {
      // If any step below throws before tx.end, the rollback calls stop to close whatever
      // pipelines, keep-alive and client were already created.
      tx.registerRollbackAction(this::stop);
      client = new RtspClient(rtspUri);
      client.inititialize();
      RtspResponse response = client.describe(rtspUri);
      if (!response.status().equals(RtspResponseStatuses.OK)) {
        throw new RuntimeException(String.format("DESCRIBE to '%s' failed with: %s", rtspUri, response.status()));
      }

      // The base URI chosen from the DESCRIBE response resolves relative control URIs in the SDP
      // and is also the target of keep-alives.
      URI contentBase = RtspUtils.selectBaseUri(response, rtspUri);
      SessionDescription sdp = response.getContentAsSdp();
      this.controlUris = RtspUtils.parseSessionDescriptionControlUris(sdp, contentBase);
      RtspInterleavedPipelineAdapter adapter = client.getInterleavedAdapter();
      // Only TRACK control URIs with an audio media type get a SETUP; video and session-level
      // entries are skipped.
      controlUris.values().stream()
          .filter(r -> r.getControlType() == RtspControlUri.ControlType.TRACK)
          .filter(r -> r.getMediaType().is(MediaType.ANY_AUDIO_TYPE))
          .forEach(trackUri -> {
            if (streamUdp) {
              setupUdpStreaming(trackUri);
            } else {
              try {
                setupRtspTcpStreaming(adapter, trackUri);
              } catch (RtspClientException ex) {
                // A camera that rejects interleaved TCP with Unsupported Transport makes streamUdp
                // true, so this track and every later one go over UDP.
                if (RtspResponseStatuses.UNSUPPORTED_TRANSPORT.equals(ex.getStatus().orElse(null))) {
                  streamUdp = true;
                  // retry once
                  setupUdpStreaming(trackUri);
                } else {
                  throw ex;
                }
              }

            }
          });
      // Created after all SETUPs so it gets the final session id and the smallest timeout seen.
      keepAlives = new KeepAlive(keepaliveTime, client, contentBase, sessionId);
      keepAlives.startAsync();
      initialized = true;
      tx.end();
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  void setupRtspTcpStreaming(RtspInterleavedPipelineAdapter adapter, RtspControlUri trackUri) {
    // Each track takes two channels, RTP then RTCP: the first track gets 1 and 2, the second 3 and
    // 4.
    int channelNumber = (pipes.size() * 2) + 1;

    // Construct a setup request we can use to build a session.
    RtspRequestBuilder req = new RtspRequestBuilder(RtspMethods.SETUP, trackUri.getControlUri());

    req.session(sessionId)
        .header("Require", "onvif-replay")
        .transport(TransportParameters.builder().transportType(TransportTypeEnum.RTSP_INTERLEAVED)
            .interleavedChannels(Pair.of(channelNumber, channelNumber + 1))
            .build()
            .toString())
        .build();

    RtspResponse setupResponse = client.sendRequest(req.build());
    if (!setupResponse.status().equals(RtspResponseStatuses.OK)) {
      throw new RuntimeException(String.format("SETUP to '%s' failed with: %s", rtspUri, setupResponse.status()));
    }
    // The session id and timeout are read from the SETUP response; the code expects a Session
    // header there.
    sessionId = setupResponse.getSession().get().id();
    keepaliveTime = Math.min(keepaliveTime, setupResponse.getSession().get().timeoutInSeconds());
    Transform depacketizer =
        MediaDepacketizer.builder(trackUri.getMediaType())
            .withFrameStartDetector(MediaDepacketizer.timestampDemarcator()).withClock(new PlaybackRtpClock()).build();
    Pipeline.Builder builder = Pipeline.builder();
    // The source reads the RTP channel number from the interleaved stream on the RTSP connection.
    builder.source(adapter.getChannelAdapter(channelNumber)).transform(depacketizer).transform(timeFilter)
        .sink(new RTPSink());
    Pipeline pipeline = builder.build();
    pipeline.start();
    pipes.add(pipeline);
  }

  void setupUdpStreaming(RtspControlUri trackUri) {
    try (Transaction<RuntimeException> tx = Transaction.begin()) {
      // Opens a local UDP source; its base port and base port plus one are offered to the camera
      // as the client RTP and RTCP ports.
      UdpSource src = new UdpSource(trackUri.getControlUri().getHost(), 1);

      // If the SETUP fails, the socket opened above is shut down before the exception leaves this
      // method.
      tx.registerRollbackAction(src::shutdown);
      TransportParameters tp = TransportParameters.builder()
          .clientPorts(Pair.of(src.getBasePort(), src.getBasePort() + 1)).transportType(TransportTypeEnum.UDP_UNICAST)
          .build();

      // Construct a setup request we can use to build a session.
      RtspRequestBuilder req = new RtspRequestBuilder(RtspMethods.SETUP,
          trackUri.getControlUri());
      req.session(sessionId).transport(tp.toString()).header("Require", "onvif-replay").build();

      RtspResponse setupResponse = client.sendRequest(req.build());
      if (!setupResponse.status().equals(RtspResponseStatuses.OK)) {
        throw new RuntimeException(String.format("SETUP to '%s' failed with: %s", rtspUri, setupResponse.status()));
      }
      sessionId = setupResponse.getSession().get().id();
      keepaliveTime = Math.min(keepaliveTime, setupResponse.getSession().get().timeoutInSeconds());
      Transform depacketizer =
          MediaDepacketizer.builder(trackUri.getMediaType())
              .withFrameStartDetector(MediaDepacketizer.timestampDemarcator())
              .withClock(new PlaybackRtpClock()).build();
      Pipeline.Builder builder = Pipeline.builder();
      // Reads channel 0 of the UDP source, which receives the RTP packets.
      builder.source(src.getChannel(0)).transform(depacketizer).transform(timeFilter).sink(new RTPSink());
      Pipeline pipeline = builder.build();
      pipeline.start();
      pipes.add(pipeline);
      tx.end();
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public void pause() {
    // getAndSet makes repeated pause calls send a single PAUSE until resume clears the flag.
    if (paused.getAndSet(true)) {
      return;
    }
    RtspRequest req = new RtspRequestBuilder(RtspMethods.PAUSE, rtspUri).session(sessionId).build();
    client.sendRequest(req);
  }

  @Override
  public void setPlayRange(DateTime startTime, Optional<DateTime> endTimeOpt) {
    if (endTimeOpt.isPresent()) {
      // The camera is asked for one extra second past the end time, while the filter gets the
      // exact end time, e.g. an end of 10:00:05 is requested as 10:00:06 and the filter is given
      // 10:00:05.
      this.rangeHeader = Range.fromParts(startTime, endTimeOpt.get().plusSeconds(1));
      this.timeFilter.setStartAndEndTimes(Optional.empty(), endTimeOpt);
    } else {
      this.rangeHeader = Range.fromStartTime(startTime);
      this.timeFilter.setStartAndEndTimes(Optional.empty(), Optional.empty());
    }
    // Makes the next resume send the new Range with Immediate, so the camera jumps to the new
    // position.
    sentRange = false;
  }

  @Override
  public void setPlayDirection(PlayDirection direction) {
    Preconditions.checkArgument(direction == PlayDirection.FORWARD, "Cannot replay audio in reverse");
  }

  @Override
  public void setIFrameInterval(int intervalMilliSeconds) {
    // Only zero or a negative value passes; any positive interval throws IllegalArgumentException.
    Preconditions.checkArgument(intervalMilliSeconds <= 0, "Cannot replay audio with interval");
    // No interval for audio
  }

  @Override
  public void resume() {
    try {
      Preconditions.checkState(initialized, "Must be initialized before starting");
      RtspRequestBuilder builder = new RtspRequestBuilder(RtspMethods.PLAY, rtspUri);
      // Later resumes after a pause carry no Range, so the camera continues from where it paused.
      if (!sentRange) {
        builder.range(rangeHeader);
        builder.header("Immediate", "yes");
      }
      // Rate-Control: no is sent only over TCP; over UDP the header is left out and
      // isRateControlled reports true.
      if (!streamUdp) {
        builder.header("Rate-Control", "no");
      }
      builder.header("Require", "onvif-replay");

      builder.scale(1.0d);
      builder.session(sessionId);

      RtspResponse response = client.sendRequest(builder.build());
      if (!response.status().equals(RtspResponseStatuses.OK)) {
        throw new RuntimeException(String.format("PLAY to '%s' failed with: %s", rtspUri, response.status()));
      }
      // Flags change only after an OK response; a failed PLAY leaves sentRange and paused as they
      // were.
      sentRange = true;
      paused.set(false);
    } catch (Exception ex) {
      throw new RuntimeException(String.format("Failed to start RTSP streaming for '%s'", rtspUri), ex);
    }
  }

  @Override
  public boolean isRateControlled() {
    return streamUdp;
  }

  @Override
  public boolean isFinished() {
    // Audio is always 1 stream, we lose the stream when end is nigh
    if (!endBitReceived && !timeFilter.hasDiscarded()) {
      return false;
    }
    LOG.debug("End is nigh: {} {}", endBitReceived, timeFilter.hasDiscarded());
    return true;
  }

  private void sendTeardown() {
    // A TEARDOWN is only possible on a live connection with a session that SETUP created.
    if (client.isConnected() && (sessionId != null)) {
      client.asyncRequest(new RtspRequestBuilder(RtspMethods.TEARDOWN, rtspUri).session(sessionId).build(),
          50L, TimeUnit.MILLISECONDS);
    }
  }

  @Override
  public void stop() {
    // Suppressor runs each step even if an earlier one throws and logs the errors at warn; the
    // TEARDOWN goes out before client::close so the connection is still open.
    Suppressor.start()
        .doSuppressed(rtpReceiverLock::destroy)
        .doSuppressedForEach(pipes, pipe -> pipe.stop())
        .doSuppressed(this::sendTeardown)
        .conditionallyDoSuppressed(keepAlives != null, () -> {
          keepAlives.stopAsync();
        })
        .doSuppressed(client::close)
        .suppress(LOG::warn);
  }

  @Override
  public boolean isSessionHealthy() {
    return keepAlives.isHealthy();
  }

  protected final class RTPSink implements Sink {

    @Override
    public boolean writeBuffer(WrappedBuffer rtpBuffer) {
      // Waits at most one second for the receiver lock, so a busy set or clear call delays a frame
      // by at most that long.
      try (Resource locked = rtpReceiverLock.tryLock(1, TimeUnit.SECONDS)) {
        if (rtpReceiver.isPresent()) {
          AudioReceiver receiver = rtpReceiver.get();
          ByteBuf buf = rtpBuffer.getBufferForRead();
          // Wraps the buffer's readable bytes without copying through this code, stamped with the
          // time reference the pipeline attached; the buffer must carry one.
          AudioData frame = new AudioData().setData(buf.nioBuffer())
              .setDateTime(rtpBuffer.getTimeReferenceOpt().get());
          receiver.newDataFrame(frame);
        }
      }
      // Returns true whether or not a receiver is set, so frames with no receiver are dropped.
      return true;
    }

    @Override
    public void stop() {

    }
  }

  @Override
  public AudioFormat getAudioFormat() {
    // AAC and G.726 map directly; any other encoding is reported as PCMU.
    switch (audioEncoderConfiguration.getEncoding()) {
      case AAC:
        return AudioFormat.AAC;
      case G_726:
        return AudioFormat.G726;
      default:
        return AudioFormat.PCMU;
    }
  }

  @Override
  public int getSampleRate() {
    return audioEncoderConfiguration.getSamplerate();
  }

  @Override
  public int getSampleSize() {
    // Bitrate divided by sample rate with integer division, e.g. 64 and 8 give 8 and 32 and 16
    // give 2; a missing bitrate gives 8.
    return Optional.ofNullable(audioEncoderConfiguration.getBitrate())
        .map(i -> i / audioEncoderConfiguration.getSamplerate()).orElse(8);
  }

  @Override
  public int getNumberOfChannels() {
    return 1;
  }

  @Override
  public void setAudioReceiver(AudioReceiver audioReceiver) {
    try (Resource locked = rtpReceiverLock.tryLock(1, TimeUnit.SECONDS)) {
      rtpReceiver = Optional.of(audioReceiver);
    }
  }

  @Override
  public Optional<AudioReceiver> getAudioReceiver() {
    // Read without taking the lock, so it may briefly disagree with a set or clear running at the
    // same time.
    return rtpReceiver;
  }

  @Override
  public void clearAudioReceiver() {
    try (Resource locked = rtpReceiverLock.tryLock(1, TimeUnit.SECONDS)) {
      rtpReceiver = Optional.empty();
    }
  }
}
