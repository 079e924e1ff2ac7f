/*
 * Turns a camera's advertised service list into a live set of video and audio data sources and
 * keeps that set current across refreshes. refresh first resolves control URLs against the
 * camera's address and port. It then queries stream discovery for RTSP endpoints and the video
 * output service for its stream catalog, and builds one keyed config per usable stream. When any
 * RTSP endpoint is found, the configs feed the RTSP source sets; otherwise they feed the Atlas
 * sets, and the other family is cleared, so after a refresh only one family holds sources. Each of
 * the four StateMaintenance sets pairs with an inner change handler that builds, adjusts or
 * releases sources, reading the builder's current URLs, transport preference, credentials and
 * correlator at the moment it creates one.
 */
package com.meldavik.camera.driver.meldavik;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.camera.driver.meldavik.atlas.AtlasAudioDataSource;
import com.meldavik.camera.driver.meldavik.atlas.AtlasVideoDataSource;
import com.meldavik.camera.driver.meldavik.util.SoapService;
import com.meldavik.camera.driver.rtsp.RtcpTimestampCorrelator;
import com.meldavik.camera.driver.rtsp.RtspAudioDataSource;
import com.meldavik.camera.driver.rtsp.RtspVideoDataSource;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.schemas.onvif.multisensorstitching._1.GetMultiSensorStitchingMode;
import com.meldavik.schemas.onvif.multisensorstitching._1.GetMultiSensorStitchingModeResponse;
import com.meldavik.schemas.onvif.multisensorstitching._1.MultiSensorStitchingMode;
import com.meldavik.schemas.service.audiooutput._1.AudioOutput;
import com.meldavik.schemas.service.audiooutput._1.Query;
import com.meldavik.schemas.service.audiooutput._1.QueryResponse;
import com.meldavik.schemas.service.audiooutput._1.StreamCatalog;
import com.meldavik.schemas.service.audiooutput._1.StreamParameters;
import com.meldavik.schemas.service.audiooutput._1.StreamQuery;
import com.meldavik.schemas.service.streamcontrol._1.StreamControl;
import com.meldavik.schemas.service.streamdiscovery._1.ConnectionURL;
import com.meldavik.schemas.service.streamdiscovery._1.StreamDiscovery;
import com.meldavik.schemas.service.streamdiscovery._1.StreamID;
import com.meldavik.schemas.service.streamdiscovery._1.StreamQueryResponse;
import com.meldavik.schemas.service.videooutput._1.VideoOutput;
import com.meldavik.schemas.service.videooutput._1.VideoQuality;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfDevice;
import com.meldavik.vms.soap.SoapFaultException;
import com.meldavik.vms.soap.SoapResponseException;
import com.meldavik.vms.soap.SoapUnauthorizedException;
import com.meldavik.vms.util.StateMaintenance;
import com.meldavik.vms.util.collections.ImmutableListCollector;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.net.InetAddress;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.client.Client;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * refresh and setTransportPreference lock the instance; the constructor, the getters and stop do
 * not.
 */
public class DataSourcesBuilder {
  private static final Logger LOG = LoggerFactory.getLogger(DataSourcesBuilder.class);
  /**
   * Orders video sources by their string id, so ids sort lexically: D:video/10 comes before
   * D:video/2, and D:video/immersive comes after every numbered id because letters follow digits.
   */
  private static Comparator<VideoDataSource> dataSourceComparator = new Comparator<VideoDataSource>() {
    @Override
    public int compare(VideoDataSource vds1, VideoDataSource vds2) {
      return vds1.getId().compareTo(vds2.getId());
    }
  };

  private String deviceId;
  private String modelName;
  private InetAddress ipAddress;
  private TransportPreference transportPreference = TransportPreference.DEFAULT;

  private SoapService streamDiscovery;
  private SoapService videoOutput;
  /**
   * Service type to control path map from the last applied refresh; it is null until the first
   * one, so the first comparison in refreshControls never matches.
   */
  private Map<String, String> oldControls;

  private Optional<Credentials> credentials;
  private final Client jaxRsClient;
  private final Optional<OnvifService> onvifDeviceService;

  /**
   * This one correlator instance is handed to every RTSP video and audio source this builder
   * creates.
   */
  private RtcpTimestampCorrelator tsc = new MeldavikDebugRtcpCorrelator();
  /**
   * Each set keys sources by data source id and pairs with a handler whose onAddition, onModify
   * and onRemove build, adjust and release those sources as update receives the full desired map.
   */
  private StateMaintenance<String, RtspVideoDataSource, VideoDataSourceConfig> rtspVideoSources =
      new StateMaintenance<>(new RtspVideoChangeHandler());
  private StateMaintenance<String, AtlasVideoDataSource, VideoDataSourceConfig> atlasVideoSources =
      new StateMaintenance<>(new AtlasVideoChangeHandler());

  /**
   * RTSP audio state is a (unicast, multicast) URI pair, and either side may be null.
   */
  private StateMaintenance<String, RtspAudioDataSource, Pair<URI, URI>> rtspAudioSources =
          new StateMaintenance<>(new RtspAudioChangeHandler());
  private StateMaintenance<String, AtlasAudioDataSource, StreamParameters> atlasAudioSources =
          new StateMaintenance<>(new AtlasAudioChangeHandler());

  private String streamControlUrl;
  private String videoOutputUrl;
  private String audioOutputUrl;
  private SoapService audioOutput;
  /**
   * Port the control URLs were last built with; it is compared with the incoming port, so a port
   * change alone forces new URLs.
   */
  private int port;

  /**
   * Checks credentials and the HTTP client for null, then runs a full refresh, so construction
   * already performs the SOAP queries and any exception they throw, such as UnAuthorizedException,
   * escapes the constructor.
   */
  public DataSourcesBuilder(InetAddress ipAddress, DdfDevice cameraDevice, String modelName, int port, String deviceId,
          Optional<Credentials> credentials, Client jaxRsClient, Optional<OnvifService> onvifDeviceService,
          TransportPreference transportPreference) {
    this.deviceId = deviceId;
    this.credentials = Preconditions.checkNotNull(credentials);
    this.modelName = modelName;
    this.ipAddress = ipAddress;
    this.jaxRsClient = Preconditions.checkNotNull(jaxRsClient);
    this.onvifDeviceService = onvifDeviceService;
    this.transportPreference = transportPreference;
    refresh(cameraDevice, port);
  }

  /**
   * Controls must be resolved first, because the data source queries use the SOAP services and
   * URLs that step sets.
   */
  public synchronized void refresh(DdfDevice cameraDevice, int port) {
    refreshControls(cameraDevice, port);
    refreshDataSources();
  }

  private void refreshControls(DdfDevice cameraDevice, int port) {
    // Collectors.toMap throws IllegalStateException if two services report the same type.
    Map<String, String> controls = cameraDevice.getServiceList().stream().collect(
            Collectors.toMap(s -> s.getServiceType(), s -> s.getControlURL()));
    // Nothing needs rebuilding when both the service map and the port are unchanged; refresh still
    // re-queries the data sources afterwards.
    if (controls.equals(oldControls) && port == this.port) {
      return;
    }
    // port is assigned before any uriFromControl call, because that method formats with this
    // field.
    this.port = port;
    oldControls = controls;
    String streamDiscoveryControlUrl = controls.get(StreamDiscovery.SERVICE.getNamespaceURI());
    if (streamDiscoveryControlUrl != null) {
      streamDiscovery = new SoapService(jaxRsClient, URI.create(uriFromControl(streamDiscoveryControlUrl)),
                                        credentials);
    } else {
      // A null streamDiscovery is what later selects Atlas mode.
      streamDiscovery = null;
    }
    // Only Atlas sources read it; a camera with stream discovery falls back to them when the
    // query fails or finds no RTSP endpoint.
    streamControlUrl = uriFromControl(controls.getOrDefault(StreamControl.SERVICE.getNamespaceURI(),
        "/control/StreamControl-1"));
    // Video output falls back to a default path when the camera does not list it, so videoOutput
    // is non-null once this method has run past the early return, and getVideoStreamParameters can
    // call it.
    String videoControl = controls.getOrDefault(VideoOutput.SERVICE.getNamespaceURI(),
                                                "/control/VideoOutput-1");
    videoOutputUrl = uriFromControl(videoControl);
    videoOutput = new SoapService(jaxRsClient, URI.create(videoOutputUrl), credentials);

    // Only the URL is kept here; because audioOutput is reset to null in both branches,
    // getAtlasAudioConfig builds a new client against the newest URL.
    String audioControl = controls.get(AudioOutput.SERVICE.getNamespaceURI());
    if (audioControl != null) {
      audioOutputUrl = uriFromControl(audioControl);
      audioOutput = null;
      // The audio output service is created on the fly when/if needed
    } else {
      audioOutputUrl = null;
      audioOutput = null;
      LOG.debug("Audio offline");
    }
  }

  private String uriFromControl(String control) {
    return String.format("http://%s:%d%s", ipAddress.getHostAddress(), port, control);
  }

  /**
   * Runs on every refresh, even when the controls are unchanged, so the stream catalog and
   * endpoints are re-read each time.
   */
  private void refreshDataSources() {
    List<RtspEndpoint> rtspEndpoints = getRtspEndpoints();
    List<com.meldavik.schemas.service.videooutput._1.StreamParameters> vsp = getVideoStreamParameters();
    MultiSensorStitchingMode multiSensorStitchingMode = null;
    // Only models whose name starts with IMM are asked for a stitching mode; for the rest it stays
    // null, which matches neither mode below, so catalog entry i pairs with endpoint stream i and
    // no immersive source is added.
    if (modelName.startsWith("IMM")) {
      multiSensorStitchingMode = getMultiSensorStitchingMode(rtspEndpoints);
    }
    Map<String, VideoDataSourceConfig> state = new HashMap<>();
    // A null config leaves that index out of the map, so numbering keeps gaps, e.g. with entry 1
    // dropped the ids are D:video/0 and D:video/2.
    for (int i = 0; i < vsp.size(); i++) {
      int rtspEndpointStreamId;
      // Under UNISTREAM catalog entry 0 is matched to endpoint stream id 1 and entry 1 to 0, while
      // entry 2 and later keep their own index; the data source id still uses i.
      if (multiSensorStitchingMode == MultiSensorStitchingMode.UNISTREAM) {
        // low and high streams are switched for UNISTREAM for some reason
        switch (i) {
        case 0:
          rtspEndpointStreamId = 1;
          break;
        case 1:
          rtspEndpointStreamId = 0;
          break;
        default:
          rtspEndpointStreamId = i;
        }
      } else {
        rtspEndpointStreamId = i;
      }
      VideoDataSourceConfig cfg = buildVideoConfig(vsp.get(i), i, rtspEndpoints, rtspEndpointStreamId);
      if (cfg != null) {
        state.put(cfg.getId(), cfg);
      }
    }
    // An empty endpoint list covers a camera without stream discovery as well as a failed or
    // endpoint-free query, and in each case the configs, built without URIs, go to the Atlas sets.
    if (rtspEndpoints.isEmpty()) {
      // atlas
        atlasVideoSources.update(state);
        // Atlas audio is only queried on this path, so its SOAP call happens only in Atlas mode.
        atlasAudioSources.update(getAtlasAudioConfig());
      rtspVideoSources.clear();
      rtspAudioSources.clear();
    } else {
      // rtsp
      if (multiSensorStitchingMode == MultiSensorStitchingMode.PANOMERSIVE) {
        // Add immersive
        VideoEncoderConfiguration encoderConfig = VideoEncoderConfiguration.builder()
                .withBitsPerSecond(20_000_000)
                .withFramesPerSecond(12.5f)
                .withResolution(4064, 2016)
                .withFormat(VideoFormat.H264)
                .build();
        String immersive = String.format("rtsp://%s/immersive", ipAddress.getHostAddress());
        // Empty StreamParameters and profile 0 fill the config, and the id equals the map key,
        // which the RTSP video handler needs when it rebuilds a source from cfg.getId().
        VideoDataSourceConfig cfg = VideoDataSourceConfig.builder().
                encoderConfig(encoderConfig)
                .unicastUri(URI.create(immersive))
                .multicastUri(URI.create(immersive + "m"))
                .id(String.format("%s:video/immersive", deviceId))
                .streamParameters(new com.meldavik.schemas.service.videooutput._1.StreamParameters())
                .profile("0")
                .build();
        state.put(String.format("%s:video/immersive", deviceId), cfg);
      }
      // Clearing the Atlas sets hands the device over entirely to RTSP sources.
      atlasVideoSources.clear();
      atlasAudioSources.clear();
      rtspVideoSources.update(state);
      rtspAudioSources.update(buildRtspAudioConfig(rtspEndpoints));
    }
  }

  /**
   * Returns null in three cases, each of which drops the index from the state map: an unsupported
   * format, any stream after the first on an NET53 model, or no matching endpoint while RTSP
   * endpoints exist.
   */
  private VideoDataSourceConfig buildVideoConfig(com.meldavik.schemas.service.videooutput._1.StreamParameters streamParameters,
          int dataSourceNumber, Collection<RtspEndpoint> rtspEndpoints, int rtspEndpointStreamId) {
    VideoQuality videoQuality = streamParameters.getVideoQuality();
    VideoFormat videoFormat = getFormatFromQuality(videoQuality);
    if (videoFormat == null) {
      return null; // unsupported format
    }
    if (modelName.startsWith("NET53") && dataSourceNumber > 0) {
      LOG.debug("Skipping NET53XX secondary");
      return null;
    }
    // Ids use the catalog index, not the endpoint stream id, so a UNISTREAM swap changes which URL
    // a source gets but not its id.
    String datasourceId = generateDateSourceId(deviceId, dataSourceNumber);
    VideoDataSourceConfig.Builder dataSource = VideoDataSourceConfig.builder()
        .id(datasourceId)
        .profile(Integer.toString(dataSourceNumber))
        .streamParameters(streamParameters);
    // Bitrate and framerate come straight from the catalog entry, and getResolution chooses
    // between the compatibility and custom sizes.
    dataSource.encoderConfig(VideoEncoderConfiguration.builder()
        .withBitsPerSecond(videoQuality.getBitrate())
        .withFramesPerSecond(videoQuality.getFramerate().floatValue())
        .withFormat(videoFormat)
        .withResolution(getResolution(streamParameters))
        .build());
    boolean missingEndpoint = true;
    // Every endpoint with the matching stream id is applied, so if several share one transmission
    // kind the last one wins, and a stream may end up with both a unicast and a multicast URI.
    for (RtspEndpoint e : rtspEndpoints) {
      if (e.getStreamId() == rtspEndpointStreamId) {
        if (e.isMulticast()) {
          dataSource.multicastUri(e.getRtspUrl());
        } else {
          dataSource.unicastUri(e.getRtspUrl());
        }
        missingEndpoint = false;
      }
    }
    // With no endpoints at all, the config is still returned without URIs, which is how Atlas
    // configs are built.
    if (missingEndpoint && !rtspEndpoints.isEmpty()) {
      LOG.info("Missing rtsp endpoint for datasource {}", datasourceId);
      return null;
    }
    return dataSource.build();
  }

  /**
   * Builds at most one RTSP audio source, keyed D:audio, and only when the camera lists an audio
   * output service.
   */
  private Map<String, Pair<URI, URI>> buildRtspAudioConfig(List<RtspEndpoint> rtspEndpoints) {
    if (audioOutputUrl == null || rtspEndpoints.isEmpty()) {
      return Collections.emptyMap();
    }
    // Audio reuses the first multicast and the first unicast endpoint in the video endpoint list,
    // in discovery order; a side with no such endpoint is null in the pair.
    URI multicastUri = rtspEndpoints.stream().filter(RtspEndpoint::isMulticast).findFirst()
            .map(RtspEndpoint::getRtspUrl).orElse(null);
    URI unicastUri = rtspEndpoints.stream().filter(r -> !r.isMulticast()).findFirst()
            .map(RtspEndpoint::getRtspUrl).orElse(null);
    return ImmutableMap.of(deviceId + ":audio", Pair.of(unicastUri, multicastUri));
  }

  /**
   * Lists the audio catalog over SOAP without catching anything, so any exception from execute
   * propagates out of refresh.
   */
  private Map<String, StreamParameters> getAtlasAudioConfig() {
    if (audioOutputUrl == null) {
      return Collections.emptyMap();
    }
    if (audioOutput == null) {
      // Created once after each control change and reused by later Atlas audio queries.
      audioOutput = new SoapService(jaxRsClient, URI.create(audioOutputUrl), credentials);
    }
    ImmutableMap.Builder<String, StreamParameters> audioSources = ImmutableMap.builder();
    Query q = new Query();
    q.setStreamQuery(new StreamQuery());
    StreamCatalog streamCatalog = audioOutput.execute(q, QueryResponse.class).getStreamCatalog();
    int i = 0;
    for (StreamParameters stream : streamCatalog.getEntries().getStreamParameters()) {
      // Ids follow catalog order: the first two entries become D:audio/0 and D:audio/1, so a
      // reordered catalog reassigns ids.
      audioSources.put(String.format("%s:audio/%d", deviceId, i++), stream);
    }
    return audioSources.build();
  }

  /**
   * The new preference is stored for sources created later and is also pushed to every existing
   * source in all four sets.
   */
  public synchronized void setTransportPreference(TransportPreference transportPreference) {
    this.transportPreference = transportPreference;
    atlasAudioSources.getItems().forEach(a -> a.setTransportPreference(transportPreference));
    atlasVideoSources.getItems().forEach(a -> a.setTransportPreference(transportPreference));
    rtspAudioSources.getItems().forEach(r -> r.setTransportPreference(transportPreference));
    rtspVideoSources.getItems().forEach(r -> r.setTransportPreference(transportPreference));
  }

  /**
   * Merges both families and sorts them with the id comparator; after a refresh one family is
   * normally empty.
   */
  public ImmutableList<VideoDataSource> getVideoDataSources() {
    return Stream.<VideoDataSource>concat(rtspVideoSources.getItems(), atlasVideoSources.getItems())
            .sorted(dataSourceComparator)
            .collect(ImmutableListCollector.create());
  }

  /**
   * Unsorted, with RTSP audio ahead of Atlas audio.
   */
  public Stream<AudioDataSource> getAudioDataSources() {
    return Stream.concat(rtspAudioSources.getItems(), atlasAudioSources.getItems());
  }

  /**
   * Matching ignores case, so H.264 and h.264 map to H264 and MJpeg and JPEG both map to MJPEG;
   * any other string gives null, which makes buildVideoConfig skip that stream.
   */
  private VideoFormat getFormatFromQuality(VideoQuality videoQuality) {
    VideoFormat videoFormat;
    if (videoQuality.getFormat().equalsIgnoreCase("H.264")) {
      videoFormat = VideoFormat.H264;
    } else if (videoQuality.getFormat().equalsIgnoreCase("MJpeg") ||
            videoQuality.getFormat().equalsIgnoreCase("JPEG")) {
      videoFormat = VideoFormat.MJPEG;
    } else if (videoQuality.getFormat().equalsIgnoreCase("Mpeg-4")) {
      videoFormat = VideoFormat.MPEG4;
    } else {
      videoFormat = null;
    }
    return videoFormat;
  }

  /**
   * A compatibility block takes precedence when present; only without one are the custom width and
   * height used.
   */
  protected Resolution getResolution(com.meldavik.schemas.service.videooutput._1.StreamParameters streamParameters) {
    int width;
    int height;
    if (streamParameters.getCompatability() != null) {
      width = streamParameters.getCompatability().getResolution().getWidth().intValue();
      height = streamParameters.getCompatability().getResolution().getHeight().intValue();
    } else {
      VideoQuality videoQuality = streamParameters.getVideoQuality();
      width = videoQuality.getCustomResWidth().intValue();
      height = videoQuality.getCustomResHeight().intValue();
    }
    return new Resolution(width, height);
  }

  /**
   * An unauthorized reply aborts the whole refresh as UnAuthorizedException, while other SOAP
   * faults are logged and yield an empty list, which sends refreshDataSources down the Atlas path.
   */
  protected List<RtspEndpoint> getRtspEndpoints() {
    if (streamDiscovery == null) {
      // Atlas cameras do not have stream discovery service, return empty wrapper object
      return ImmutableList.of();
    } else {
      try {
        ImmutableList.Builder<RtspEndpoint> listBuilder = ImmutableList.builder();

        StreamQueryResponse response = streamDiscovery.execute(
            new com.meldavik.schemas.service.streamdiscovery._1.StreamQuery(),
            StreamQueryResponse.class);

        // Only the first stream of each connection is checked, and only video streams become
        // endpoints, so audio-only connections are dropped.
        for (ConnectionURL connectionURL: response.getConnectionList().getConnectionURL()) {
          String url = connectionURL.getAddress();
          // Discard HTTP based connections.  We only want the RTSP based connection
          if (url.startsWith("http://")) {
            continue;
          }
          String transmissionType = connectionURL.getTransmission();
          // get the streamId from the first stream of the ConnectionURL object.
          StreamID streamID = connectionURL.getStream().get(0);
          if (streamID.getType().equals("video")) {
            // The stream id stored here is what buildVideoConfig matches against the catalog
            // index, or the swapped index under UNISTREAM.
            RtspEndpoint rtspEndpoint = new RtspEndpoint(url, transmissionType, streamID.getId());
            listBuilder.add(rtspEndpoint);
          }
        }
        return listBuilder.build();
      } catch (SoapUnauthorizedException ex) {
        throw new UnAuthorizedException(ex.getMessage(), ex);
      } catch (SoapFaultException | SoapResponseException ex) {
        LOG.warn("Threw while getting rtsp endpoints for datasources", ex);
        return ImmutableList.of();
      }
    }
  }

  /**
   * Nothing is caught here, so a failed video output query propagates out of refresh and leaves
   * every source set as it was, though the new control URLs are already stored.
   */
  protected List<com.meldavik.schemas.service.videooutput._1.StreamParameters> getVideoStreamParameters() {
    com.meldavik.schemas.service.videooutput._1.Query q = new com.meldavik.schemas.service.videooutput._1.Query();
    q.setStreamQuery(new com.meldavik.schemas.service.videooutput._1.StreamQuery());
    com.meldavik.schemas.service.videooutput._1.QueryResponse response = videoOutput.execute(q,
        com.meldavik.schemas.service.videooutput._1.QueryResponse.class);
    com.meldavik.schemas.service.videooutput._1.StreamCatalog streamCatalog = response.getStreamCatalog();
    return streamCatalog.getEntries().getStreamParameters();
  }

  /**
   * Clears all four sets, each in its own doSuppressed step before finish.
   */
  public void stop() {
    Suppressor.start()
        .doSuppressed(atlasAudioSources::clear)
        .doSuppressed(atlasVideoSources::clear)
        .doSuppressed(rtspAudioSources::clear)
        .doSuppressed(rtspVideoSources::clear)
        .finish();
  }

  /**
   * Public so other code can build the same ids, e.g. D and 2 give D:video/2.
   */
  public static String generateDateSourceId(String deviceId, int dataSourceNumber) {
    return String.format("%s:video/%d", deviceId, dataSourceNumber);
  }

  /**
   * The builders read the enclosing fields at call time, so a preference set by
   * setTransportPreference also reaches sources added later through this handler.
   */
  class RtspVideoChangeHandler implements StateMaintenance.ChangeHandler<String, RtspVideoDataSource,
          VideoDataSourceConfig> {

    @Override
    public RtspVideoDataSource onAddition(VideoDataSourceConfig cfg, String id) {
      return MeldavikRtspVideoDataSource.builder()
              .withProfileToken(cfg.getProfile())
              .withEncoderConfiguration(cfg.getEncoderConfig())
              .withUnicastRtspEndpoint(cfg.getUnicastUri().orElse(null))
              .withMulticastRtspEndpoint(cfg.getMulticastUri().orElse(null))
              .withId(id)
              .withTranportPreference(transportPreference)
              .withRtcpTimestampCorrelator(tsc)
              .withCredentials(credentials.orElse(null))
              .build();
    }

    @Override
    public RtspVideoDataSource onModify(RtspVideoDataSource ds, VideoDataSourceConfig cfg) {
      // Keeps the source when either configured URI equals its current endpoint, so a source whose
      // unicast URI is unchanged is kept even if its multicast URI moved.
      if (Stream.of(cfg.getUnicastUri(), cfg.getMulticastUri()).filter(Optional::isPresent).map(Optional::get).anyMatch(ds.getRtspEndpoint()::equals)) {
        // Only the stream parameters changed here.
        LOG.debug("Rtsp URIs have not changed for {}", cfg.getId());
        ds.updateEncoderConfiguration(cfg.getEncoderConfig());
        return ds;
      } else {
        // Unicast or multicast URI changed so the endpoints must be reconstructed
        LOG.info("RTSP URI has changed for {}", cfg.getId());
        // The old source is stopped before its replacement is built under the same id.
        ds.stop();
        return onAddition(cfg, cfg.getId());
      }
    }

    @Override
    public void onRemove(String key, RtspVideoDataSource ds) {
      LOG.info("Rtsp Video source has gone away: {}", key);
      ds.stop();
    }
  }

  /**
   * Atlas video sources are updated in place; their stream control and video output URLs are read
   * only at creation, so changed URLs reach only sources added later.
   */
  class AtlasVideoChangeHandler implements StateMaintenance.ChangeHandler<String, AtlasVideoDataSource,
                                                                                 VideoDataSourceConfig> {
    @Override
    public AtlasVideoDataSource onAddition(VideoDataSourceConfig cfg, String id) {
        return new AtlasVideoDataSource.Builder()
                .encoderConfig(cfg.getEncoderConfig())
                .streamControlUrl(streamControlUrl)
                .videoOutputUrl(videoOutputUrl)
                .id(id)
                .transportPreference(transportPreference)
                .streamParameters(cfg.getStreamParameters())
                .jaxRsClient(jaxRsClient)
                .profile(cfg.getProfile())
                .build();
    }

    @Override
    public AtlasVideoDataSource onModify(AtlasVideoDataSource ds, VideoDataSourceConfig cfg) {
        ds.setEncoderConfig(cfg.getEncoderConfig());
        ds.setStreamParameters(cfg.getStreamParameters());
        return ds;
    }

    @Override
    public void onRemove(String key, AtlasVideoDataSource ds) {
        ds.clearVideoReceiver();
    }
  }

  /**
   * Audio counterpart of the Atlas video handler, keyed D:audio/n and holding catalog stream
   * parameters as state.
   */
  class AtlasAudioChangeHandler implements StateMaintenance.ChangeHandler<String, AtlasAudioDataSource,
          StreamParameters> {
    @Override
    public AtlasAudioDataSource onAddition(StreamParameters params, String id) {
      return new AtlasAudioDataSource.Builder()
              .streamControlUrl(streamControlUrl)
              .audioOutputUrl(audioOutputUrl)
              .transportPreference(transportPreference)
              .streamParameters(params)
              .id(id)
              .jaxRsClient(jaxRsClient)
              .build();
    }

    @Override
    public AtlasAudioDataSource onModify(AtlasAudioDataSource ds, StreamParameters params) {
      ds.setStreamParameters(params);
      return ds;
    }

    @Override
    public void onRemove(String key, AtlasAudioDataSource ds) {
      ds.clearAudioReceiver();
    }
  }

  /**
   * The state is the (unicast, multicast) pair from buildRtspAudioConfig, with left as unicast and
   * right as multicast.
   */
  class RtspAudioChangeHandler implements StateMaintenance.ChangeHandler<String, RtspAudioDataSource, Pair<URI, URI>> {
    @Override
    public RtspAudioDataSource onAddition(Pair<URI, URI> uris, String id) {
      // The profile token is fixed at 0, and coercion support is enabled here, which the RTSP
      // video handler does not do.
      return MeldavikRtspAudioDataSource.builder()
              .withProfileToken("0")
              .withMulticastRtspEndpoint(uris.getRight())
              .withUnicastRtspEndpoint(uris.getLeft())
              .withId(id)
              .withTransportPreference(transportPreference)
              .withCoercionSupport()
              .withRtcpTimestampCorrelator(tsc)
              .withCredentials(credentials.orElse(null))
              .build();
    }

    @Override
    public RtspAudioDataSource onModify(RtspAudioDataSource ds, Pair<URI, URI> uris) {
      // Any reported change rebuilds the source: the old receiver is cleared and a new source is
      // built with the same id and the new pair.
      LOG.info("Rtsp URIs have changed for {}", ds.getId());
      ds.clearAudioReceiver();
      return onAddition(uris, ds.getId());
    }

    @Override
    public void onRemove(String id, RtspAudioDataSource ds) {
      LOG.info("RtspAudio source has gone away: {}", id);
      ds.clearAudioReceiver();
    }
  }

  /**
   * Returns the mode the camera reports over ONVIF, or the path-based guess when there is no ONVIF
   * service or the call throws; any exception is caught and logged at info level.
   */
  private MultiSensorStitchingMode getMultiSensorStitchingMode(List<RtspEndpoint> rtspEndpoints) {
    MultiSensorStitchingMode multiSensorStitchingMode;
    if (onvifDeviceService.isPresent()) {
      try {
        // We have an Onvif device service and we'll get the mode from there.
        GetMultiSensorStitchingModeResponse response = onvifDeviceService.get().execute(
            new GetMultiSensorStitchingMode(),
            "urn:schemas-meldavik-com:onvif:multisensorstitching:1#GetMultiSensorStitchingMode",
            GetMultiSensorStitchingModeResponse.class);
        multiSensorStitchingMode = response.getStitchingMode();
      } catch (Exception ex) {
        // The Onvif device service request failed.  Fall back to URI path analysis.
        multiSensorStitchingMode = getMultiSensorStitchingModeFallback(rtspEndpoints);
        LOG.info("GetMultiSensorStitchingMode failed for device {}, assuming {}", ipAddress,
                multiSensorStitchingMode, ex);
      }
    } else {
      // There is no ONVIF device service available and stitching mode must be deduced from the rtsp endpoints.
      multiSensorStitchingMode = getMultiSensorStitchingModeFallback(rtspEndpoints);
      LOG.debug("Optera device {} has no ONVIF device service, assuming stitching mode {}", ipAddress,
              multiSensorStitchingMode);
    }
    return multiSensorStitchingMode;
  }

  /**
   * The substring test on the path is case-sensitive, and an empty endpoint list gives
   * PANOMERSIVE, though in that case refreshDataSources takes the Atlas branch and adds no
   * immersive source.
   */
  private MultiSensorStitchingMode getMultiSensorStitchingModeFallback(List<RtspEndpoint> rtspEndpoints) {
    // Deduce the stitching mode from the rtsp endpoint paths: any "unistream"
    // endpoint means UNISTREAM, otherwise PANOMERSIVE is assumed.
    if (rtspEndpoints.stream().anyMatch(e -> e.getRtspUrl().getPath().contains("unistream"))) {
      return MultiSensorStitchingMode.UNISTREAM;
    } else {
      return MultiSensorStitchingMode.PANOMERSIVE;
    }

  }
}
