/*
 * Builds a camera driver from a discovered device description. The constructor maps each listed
 * service type to a control URL or service id, creates SOAP clients for stream and camera
 * configuration, and fetches the camera configuration once. From that configuration and
 * model-specific blacklists it derives a capability set. A PTZ client is created only when some
 * PTZ capability survives, and that one client serves both PTZ and focus/iris requests. Video and
 * audio sources go to a DataSourcesBuilder and snapshots to a SnapshotClient. Stream settings are
 * read and written through the stream configuration SOAP service as a read-modify-write cycle.
 */
package com.meldavik.camera.driver.meldavik;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.FocusIrisController;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.meldavik.ptz.PtzClient;
import com.meldavik.camera.driver.meldavik.snapshot.SnapshotClient;
import com.meldavik.camera.driver.meldavik.util.SoapService;
import com.meldavik.camera.driver.util.http.ResponseUtil;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.schemas.service.cameraconfiguration._1.CameraConfig;
import com.meldavik.schemas.service.cameraconfiguration._1.ConfigurableInt;
import com.meldavik.schemas.service.cameraconfiguration._1.Distinguishers;
import com.meldavik.schemas.service.cameraconfiguration._1.GetConfiguration;
import com.meldavik.schemas.service.cameraconfiguration._1.GetConfigurationResponse;
import com.meldavik.schemas.service.streamconfiguration._1.ConfigurationInfo;
import com.meldavik.schemas.service.streamconfiguration._1.GetAllCurrentConfiguration;
import com.meldavik.schemas.service.streamconfiguration._1.GetAllCurrentConfigurationResponse;
import com.meldavik.schemas.service.streamconfiguration._1.SaveAllSettings;
import com.meldavik.schemas.service.streamconfiguration._1.SaveAllSettingsResponse;
import com.meldavik.schemas.service.streamconfiguration._1.Setting;
import com.meldavik.schemas.service.streamconfiguration._1.StreamConfigurationInfo;
import com.meldavik.schemas.service.streamconfiguration._1.StreamIDSettings;
import com.meldavik.schemas.service.streamconfiguration._1.StreamIDSettingsList;
import com.meldavik.schemas.service.streamconfiguration._1.StreamSettings;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfDevice;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfService;
import com.meldavik.vms.soap.Soap11FaultException;
import com.meldavik.vms.soap.Soap12FaultException;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.UriBuilder;
import javax.xml.ws.WebServiceException;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Construction is valid only for descriptions whose device type is the camera type. stop() marks
 * the device offline and shuts down the PTZ client and the data sources.
 */
public class MeldavikCameraDevice implements CameraDevice {

    /**
     * Device type URNs compared by exact string match; the constructor rejects any description
     * whose type is not CAMERA_DEVICE_TYPE.
     */
    public static final String CAMERA_DEVICE_TYPE = "urn:schemas-meldavik-com:device:Camera:1";
    public static final String ENCODER_DEVICE_TYPE = "urn:schemas-meldavik-com:device:Encoder:1";

    /**
     * Service type URNs matched by exact string equality against each service in the device
     * description during construction; a type with no matching case in that switch is ignored.
     */
    static final String VIDEO_OUTPUT_SERVICE_TYPE = "urn:schemas-meldavik-com:service:VideoOutput:1";
    static final String STREAM_CONTROL_SERVICE_TYPE = "urn:schemas-meldavik-com:service:StreamControl:1";
    static final String CAMERA_CONFIG_SERVICE_TYPE = "urn:schemas-meldavik-com:service:CameraConfiguration:1";
    static final String STREAM_CONFIG_SERVICE_TYPE = "urn:schemas-meldavik-com:service:StreamConfiguration:1";
    static final String STREAM_DISCOVERY_SERVICE_TYPE = "urn:schemas-meldavik-com:service:StreamDiscovery:1";
    static final String AUDIO_OUTPUT_SERVICE_TYPE = "urn:schemas-meldavik-com:service:AudioOutput:1";
    static final String POSITIONING_CONTROL_SERVICE_TYPE = "urn:schemas-meldavik-com:service:PositioningControl:1";
    static final String LENS_CONTROL_SERVICE_TYPE = "urn:schemas-meldavik-com:service:LensControl:1";
    static final String SCRIPT_CONTROL_SERVICE_TYPE = "urn:schemas-meldavik-com:service:ScriptControl:1";
    static final String META_DATA_SERVICE_TYPE = "urn:schemas-meldavik-com:service:MetaData:1";

    /**
     * Sent as the stream type in every configuration read and save request, so only video streams
     * are fetched or rewritten.
     */
    private static final String STREAM_TYPE_VIDEO = "video";

    private static final Logger LOG = LoggerFactory.getLogger(MeldavikCameraDevice.class);

    /**
     * Pan/tilt group. Any overlap between this set and the final capability set causes a PtzClient
     * to be created, and presets and patterns are only considered once one of these is present.
     */
    private static final Set<Capabilities> panTiltCapabilities =  ImmutableSet.of(Capabilities.GET_POSITION, Capabilities.SET_POSITION,
            Capabilities.SET_PAN_TILT_VELOCITY, Capabilities.GET_PAN_VELOCITY, Capabilities.GET_TILT_VELOCITY);
    /**
     * The zoom group also carries focus and iris velocity, so a lens control service alone is
     * enough to enable the focus/iris controller.
     */
    private static final Set<Capabilities> zoomCapabilities = ImmutableSet.of(Capabilities.SET_ZOOM_VELOCITY,
            Capabilities.GET_ZOOM_VELOCITY, Capabilities.SET_FOCUS_VELOCITY, Capabilities.SET_IRIS_VELOCITY);
    private static final Set<Capabilities> presetAndPatternsCapabilities = ImmutableSet.of(Capabilities.GET_PTZ_PATTERNS,
            Capabilities.TRIGGER_PTZ_PATTERNS, Capabilities.GET_PTZ_PRESETS, Capabilities.TRIGGER_PTZ_PRESETS,
            Capabilities.PTZ_PRESET_CREATE, Capabilities.PTZ_PRESET_DELETE, Capabilities.PTZ_PRESET_REPOSITION);
    private static final Set<Capabilities> otherPtzCapabilities = ImmutableSet.of(Capabilities.RELATIVE_PAN_TILT);

    /**
     * Set true only when init() finishes without a MeldavikDriverException or
     * IllegalStateException; stop() clears it again.
     */
    private boolean isOnline;
    private String cameraDeviceId;
    /**
     * Filled during init() and then handed to the PtzClient constructor; getCapabilities() returns
     * a copy rather than this set.
     */
    private final Set<Capabilities> driverCapabilities;

    /**
     * Stays null when no PTZ capability was derived, in which case the PTZ and focus/iris getters
     * throw UnsupportedOperationException.
     */
    private PtzClient ptzClient = null;
    private TransportPreference transportPreference;

    private Optional<Credentials> credentials;
    private DataSourcesBuilder dataSourcesBuilder;
    /**
     * Empty when there is no camera configuration service, when the fetch throws
     * WebServiceException, or when the response holds no config; an empty value makes the
     * determine methods assume pan/tilt and zoom are supported.
     */
    private Optional<CameraConfig> cameraConfig;
    /**
     * These URLs default to the empty string because the determine methods test isEmpty() to
     * decide whether a service exists; cameraConfigUrl defaults to null because createSoapService
     * skips null URLs.
     */
    private String positionControlUrl = "";
    private String lensControlUrl = "";
    private String scriptControlUrl = "";
    private String cameraConfigUrl = null;
    private String streamDiscoveryUrl = "";
    private String modelName;
    private DriverEnvironment env;
    private SnapshotClient snapshotClient;
    private Optional<SoapService> cameraConfigurationService = Optional.empty();
    private Optional<SoapService> streamConfigurationService = Optional.empty();
    private Client jaxRsClient;
    private InetAddress deviceIpAddress;
    /**
     * Built as "<device udn>/<video output service id>", set once in the constructor.
     */
    private final String legacyDataSourceId;
    private final String audioLegacyDataSourceId;
    private String friendlyName;
    private MeldavikModelQuirks quirks;

    public MeldavikCameraDevice(MeldavikDriverConfig meldavikDriverConfig, DriverEnvironment env, InetAddress address,
            int servicePort, DdfDevice cameraDevice, TransportPreference transportPreference,
            String topDeviceModel,
            Optional<Credentials> credentials, Client jaxRsClient, Optional<OnvifService> onvifDeviceService,
            MeldavikModelQuirks quirks) {

        // Reject encoder or any other device type before any state is set up.
        if (!cameraDevice.getDeviceType().equals(CAMERA_DEVICE_TYPE)) {
            throw new MeldavikDriverException("Invalid device type: " + cameraDevice.getDeviceType());
        }

        this.cameraDeviceId = cameraDevice.getUdn();
        this.driverCapabilities = new HashSet<>();
        this.transportPreference = transportPreference;
        // The Optional itself must be non-null; an empty Optional is allowed and is passed on to
        // every client.
        this.credentials = Preconditions.checkNotNull(credentials);
        this.modelName = cameraDevice.getModelName().orElse(topDeviceModel);
        this.env = env;
        this.jaxRsClient = Preconditions.checkNotNull(jaxRsClient);
        this.deviceIpAddress = address;
        this.friendlyName = cameraDevice.getFriendlyName();
        this.quirks = quirks;

        // The builder is created after cameraDeviceId is assigned, because getId() supplies it
        // here; assigning the id later would give the builder a null id.
        this.dataSourcesBuilder = new DataSourcesBuilder(address, cameraDevice, modelName, servicePort,
                getId(), credentials, jaxRsClient, onvifDeviceService, transportPreference);

        // Locals that only feed the SOAP services and the legacy ids below; they stay null when
        // the device lists no such service.
        String streamConfigUrl = null;
        String videoOuputServiceId = null;
        String audioOuputServiceId = null;


        // Each service whose type matches a case overwrites its field, so if a type appears twice
        // the later entry wins.
        for (DdfService ddfService : cameraDevice.getServiceList()) {
            switch (ddfService.getServiceType()) {
                case POSITIONING_CONTROL_SERVICE_TYPE:
                    positionControlUrl = ddfService.getControlURL();

                    break;
                case LENS_CONTROL_SERVICE_TYPE:
                    lensControlUrl = ddfService.getControlURL();
                    break;

                case SCRIPT_CONTROL_SERVICE_TYPE:
                    scriptControlUrl = ddfService.getControlURL();
                    break;

                case CAMERA_CONFIG_SERVICE_TYPE:
                    cameraConfigUrl = ddfService.getControlURL();
                    break;

                case STREAM_DISCOVERY_SERVICE_TYPE:
                    streamDiscoveryUrl = ddfService.getControlURL();
                    break;
                case STREAM_CONFIG_SERVICE_TYPE:
                    streamConfigUrl = ddfService.getControlURL();
                    break;
                case VIDEO_OUTPUT_SERVICE_TYPE:
                    videoOuputServiceId = ddfService.getServiceId();
                    break;
                case AUDIO_OUTPUT_SERVICE_TYPE:
                    audioOuputServiceId = ddfService.getServiceId();
                    break;
                default:
                    break;
            }
        }
        // The snapshot client takes the stream discovery URL, which is the empty string if the
        // device lists no such service.
        this.snapshotClient = new SnapshotClient(address, servicePort, streamDiscoveryUrl, credentials, modelName,
                jaxRsClient);

        // Both services must exist before the config fetch and init() below, since the capability
        // checks read cameraConfig.
        streamConfigurationService = createSoapService(address, streamConfigUrl, servicePort);
        cameraConfigurationService = createSoapService(address, cameraConfigUrl, servicePort);


        // The camera configuration is fetched once here; later capability decisions never refetch
        // it.
        if (cameraConfigurationService.isPresent()) {
            try {
                cameraConfig = Optional.ofNullable(
                    cameraConfigurationService.get().execute(
                            new GetConfiguration(), GetConfigurationResponse.class).getCameraConfig());
            } catch (WebServiceException ex) {
                LOG.error("Server {} does not support camera configuration service {}", address, ex);
                cameraConfig = Optional.empty();
            }
        } else {
            cameraConfig = Optional.empty();
        }
        // Example: UDN "dev1" and video service id "vo1" give "dev1/vo1". The audio id stays null
        // when no audio output service is listed.
        this.legacyDataSourceId = String.format("%s/%s", cameraDeviceId, videoOuputServiceId);
        this.audioLegacyDataSourceId = audioOuputServiceId != null ? String.format("%s/%s", cameraDeviceId, audioOuputServiceId) : null;
        // Runs after all URLs and cameraConfig are set, and before the PTZ check below, which
        // reads the capabilities init() fills in.
        init();

        // create the ptz client if supported
        if (!Collections.disjoint(driverCapabilities, panTiltCapabilities)
                || !Collections.disjoint(driverCapabilities, zoomCapabilities)
                || !Collections.disjoint(driverCapabilities, presetAndPatternsCapabilities)
                || !Collections.disjoint(driverCapabilities, otherPtzCapabilities)) {
            // TODO is there a better default?
            Range<Integer> presetIndexRange = Range.closed(
                    quirks.getPtzPresetIndexMin().orElse(MeldavikModelQuirks.Defaults.PTZ_PRESET_INDEX_MIN),
                    quirks.getPtzPresetIndexMax().orElse(MeldavikModelQuirks.Defaults.PTZ_PRESET_INDEX_MAX));
            // The preset range above is closed, so both bounds are valid indexes. Each bound falls
            // back to its default on its own, so a quirk giving only a maximum keeps the default
            // minimum.
            Set<Integer> builtInPresetIndexes = quirks.getPtzPresetIndexesBuiltIn()
                    .orElse(MeldavikModelQuirks.Defaults.PTZ_PRESET_INDEXES_BUILT_IN);

            // The client receives the capability set built by init(), along with all three
            // PTZ-related control URLs, which may be empty strings.
            ptzClient = new PtzClient(meldavikDriverConfig, address, servicePort, driverCapabilities, positionControlUrl, lensControlUrl,
                                    scriptControlUrl, credentials, jaxRsClient, presetIndexRange, builtInPresetIndexes);

            // With the UDP_PTZ blacklist, velocity commands are forced onto TCP.
            if (quirks.getBlacklists().contains(BlacklistEnum.UDP_PTZ)) {
                ptzClient.setForceTcpSetVelocity();
            }
        }

        // Builds the data sources from the current description as the last step, once every other
        // field is ready.
        refresh(cameraDevice, servicePort);
    }

    private Optional<SoapService> createSoapService(InetAddress address, String controlUrl, int servicePort) {
        Optional<SoapService> soapService = Optional.empty();
        if (controlUrl != null) {
            String endpointUrl = UriBuilder.fromPath(controlUrl)
                .scheme("http")
                .host(address.getHostAddress())
                .port(servicePort)
                .build()
                .toString();
            soapService = Optional.ofNullable(new SoapService(jaxRsClient,
                    URI.create(endpointUrl), credentials));
        }
        return soapService;
    }

    /**
     * Only the data sources are rebuilt from the new description and port; capabilities, control
     * URLs and SOAP endpoints keep their values from construction.
     */
    public void refresh(DdfDevice cameraDevice, int port) {
        dataSourcesBuilder.refresh(cameraDevice, port);
    }

    /**
     * Feature set is fixed at initialization
     * @return immutable feature set
     */
    @Override
    public ImmutableSet<Capabilities> getCapabilities() {
        // Returns a snapshot copy so callers cannot change the internal set.
        return ImmutableSet.copyOf(driverCapabilities);
    }

    @Override
    public ImmutableList<VideoDataSource> getVideoDataSources() {
        return dataSourcesBuilder.getVideoDataSources();
    }

    @Override
    public String getId() {
        return cameraDeviceId;
    }

    /**
     * Keeps the builder's preference in step with this field so newly built data sources use the
     * same transport.
     */
    public void setTransportPreference(TransportPreference transportPreference) {
        this.transportPreference = transportPreference;
        this.dataSourcesBuilder.setTransportPreference(transportPreference);
    }

    public TransportPreference getTransportPreference() {
        return transportPreference;
    }

    /**
     * Pan/tilt must be decided before presets and patterns, because the preset check needs a
     * pan/tilt capability already in the set. The PTZ blacklist skips all three checks, while
     * stream settings are still added. A caught failure only marks the device offline, so
     * construction carries on.
     */
    protected void init() {
        try {
            // get supported PTZ features
            if (!quirks.getBlacklists().contains(BlacklistEnum.PTZ)) {
                determinePanTiltCapabilities();
                determinePresetsAndPatternsCapabilities();
                determineZoomCapabilities();
            }
            addStreamSettingsCapabilities();

            isOnline = true;
        } catch (MeldavikDriverException | IllegalStateException e) {
            LOG.error("Caught exception while initing camera: {}", e);
            isOnline = false;
        }
    }

    /**
     * Stream settings are advertised unless blacklisted; whether the stream configuration service
     * exists is checked only when the settings are used.
     */
    private void addStreamSettingsCapabilities() {
        if (!quirks.getBlacklists().contains(BlacklistEnum.STREAM_SETTINGS)) {
            driverCapabilities.add(Capabilities.GET_STREAM_SETTINGS);
            driverCapabilities.add(Capabilities.SET_STREAM_SETTINGS);
        }
    }

    /**
     * The ABSOLUTE_POSITION blacklist removes only get/set position, so velocity-based pan/tilt
     * stays available.
     */
    private void addPanTiltCapabilities() {
        driverCapabilities.addAll(panTiltCapabilities);
        if (quirks.getBlacklists().contains(BlacklistEnum.ABSOLUTE_POSITION)) {
            driverCapabilities.remove(Capabilities.GET_POSITION);
            driverCapabilities.remove(Capabilities.SET_POSITION);
        }
    }

    /**
     * The ZOOM_VELOCITY blacklist removes zoom velocity but keeps focus and iris velocity.
     */
    private void addZoomCapabilities() {
        driverCapabilities.addAll(zoomCapabilities);
        if (quirks.getBlacklists().contains(BlacklistEnum.ZOOM_VELOCITY)) {
            driverCapabilities.remove(Capabilities.SET_ZOOM_VELOCITY);
            driverCapabilities.remove(Capabilities.GET_ZOOM_VELOCITY);
        }
    }

    /**
     * Blacklists are applied one after another on the full group. PATTERNS removes the two pattern
     * capabilities, PRESETS removes all five preset capabilities, and PRESET_CREATE removes only
     * create and delete, leaving get, trigger and reposition.
     */
    private void addScriptControlCapabilities() {
        driverCapabilities.addAll(presetAndPatternsCapabilities);
        if (quirks.getBlacklists().contains(BlacklistEnum.PATTERNS)) {
            driverCapabilities.remove(Capabilities.GET_PTZ_PATTERNS);
            driverCapabilities.remove(Capabilities.TRIGGER_PTZ_PATTERNS);
        }
        if (quirks.getBlacklists().contains(BlacklistEnum.PRESETS)) {
            driverCapabilities.remove(Capabilities.GET_PTZ_PRESETS);
            driverCapabilities.remove(Capabilities.TRIGGER_PTZ_PRESETS);
            driverCapabilities.remove(Capabilities.PTZ_PRESET_CREATE);
            driverCapabilities.remove(Capabilities.PTZ_PRESET_DELETE);
            driverCapabilities.remove(Capabilities.PTZ_PRESET_REPOSITION);
        }
        if (quirks.getBlacklists().contains(BlacklistEnum.PRESET_CREATE)) {
            driverCapabilities.remove(Capabilities.PTZ_PRESET_DELETE);
            driverCapabilities.remove(Capabilities.PTZ_PRESET_CREATE);
        }
    }

    /**
     * Relative pan/tilt is added unless the VIEW_OBJECT blacklist is present.
     */
    private void addRelativePanTiltCapabilities() {
        if (!quirks.getBlacklists().contains(BlacklistEnum.VIEW_OBJECT)) {
            driverCapabilities.add(Capabilities.RELATIVE_PAN_TILT);
        }
    }

    private void determinePresetsAndPatternsCapabilities() {
        // A zero intersection also covers the case where blacklists removed part of the pan/tilt
        // group; at least one of the five must remain for presets to be offered.
        if (scriptControlUrl.isEmpty() || Sets.intersection(panTiltCapabilities, driverCapabilities).size() == 0) {
            // The camera either has no scripting service or does not support Pan & Tilt,
            // so presets and patterns don't apply.
           return;
        }
        // Assume that the camera supports presets and patterns.
        addScriptControlCapabilities();
    }

    private void determineZoomCapabilities() {
        if (lensControlUrl.isEmpty()) {
            // This camera does not support zoom.
            LOG.debug("Camera {} does not have a lens control service", cameraDeviceId);
            return;
        }

        // With a config present, zoom needs a non-null control mode with a non-zero value. A
        // config without a control mode therefore gives no zoom, while no config at all gives
        // zoom.
        if (cameraConfig.isPresent()) {
            CameraConfig config = cameraConfig.get();
            ConfigurableInt controlMode = config.getControlMode();

            if (controlMode != null && controlMode.getValue() != 0) {
                addZoomCapabilities();
            }

        } else {
            // Without a CameraConfig, assume that the camera supports zoom.
            addZoomCapabilities();
        }
    }

    private void determinePanTiltCapabilities() {
        if (positionControlUrl.isEmpty()) {
            // This camera does not support pan/tilt.
            LOG.debug("Camera {} does not have a positioning control service", cameraDeviceId);
            return;
        }

        if (cameraConfig.isPresent()) {
            CameraConfig config = cameraConfig.get();
            Distinguishers distinguishers = config.getDistinguishers();
            ConfigurableInt controlMode = config.getControlMode();
            ConfigurableInt cameraType = config.getCameraType();

            // The condition below needs the fixed flag to not equal 1, and then either ptz equal
            // to 1, or dome equal to 1 with a non-zero control mode, since && binds tighter than
            // ||. ObjectUtils.compare treats null as less than 1, so a null flag never counts as
            // 1. Example: fixed 0, ptz 0, dome 1, control mode 2 adds pan/tilt; the same with
            // control mode 0 adds nothing.
            if (distinguishers != null) {
                // The Distinguishers complex type indicates whether this is a fixed, PTZ,
                // or dome camera.

                if (ObjectUtils.compare(distinguishers.getFixed(), 1) != 0 &&
                        (ObjectUtils.compare(distinguishers.getPtz(), 1) == 0 ||
                        ObjectUtils.compare(distinguishers.getDome(), 1) == 0 &&
                        (controlMode != null && controlMode.getValue() != 0))) {
                    // This is a PTZ or dome camera, so we expose pan and tilt capabilities.
                    addPanTiltCapabilities();
                    //Expose relative pan/tilt capability if supported
                    if (ObjectUtils.compare(distinguishers.getViewobject(), 1) == 0) {
                        // Relative pan/tilt also needs the viewobject flag to equal 1.
                        addRelativePanTiltCapabilities();
                    }
                }
            } else if (controlMode != null && cameraType != null) {
                // Fall back to ConfigurableInts when Distinguishers is not available.
                switch (cameraType.getValue()) {
                    // Camera type 0 gets pan/tilt and relative pan/tilt, type 1 gets pan/tilt
                    // only, type 2 depends on the control mode, and any other value adds nothing.
                    case 0:
                        addPanTiltCapabilities();
                        addRelativePanTiltCapabilities();
                        break;
                    case 1:
                        // Expose pan and tilt, but not relative pan/tilt.
                        addPanTiltCapabilities();
                        break;
                    case 2:
                        // Pan and tilt depend on the control mode.
                        if (controlMode.getValue() != 0) {
                            addPanTiltCapabilities();
                            addRelativePanTiltCapabilities();
                        }
                        break;
                }
            } else {
                // Without enough camera configuration, assume that the camera supports
                // pan and tilt.
                addPanTiltCapabilities();
                // Reached when there are no distinguishers and either the control mode or the
                // camera type is missing.
                addRelativePanTiltCapabilities();
            }
        } else {
            // Without a CameraConfig, assume that the camera supports pan and tilt.
            addPanTiltCapabilities();
            addRelativePanTiltCapabilities();
        }
    }


    public boolean isOnline() {
        return isOnline;
    }

    @Override
    public PTZController getPTZController() {
        // The same PtzClient instance serves as the PTZ controller and as the focus/iris
        // controller.
        if (ptzClient != null) {
            return ptzClient;
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public FocusIrisController getFocusIrisController() {
        if (ptzClient != null) {
            return ptzClient;
        }
        throw new UnsupportedOperationException();
    }

    /**
     * The device is marked offline before cleanup. The PTZ close runs only when a client exists,
     * and both cleanup steps are chained through the suppressor.
     */
    public void stop() {
        isOnline = false;
        Suppressor.start()
            .conditionallyDoSuppressed(ptzClient != null, () -> ptzClient.close())
            .doSuppressed(dataSourcesBuilder::stop)
            .finish();
    }

    /**
     * If video device contains audio then will create an audio {@link MeldavikAudioInputDevice}
     * otherwise will return an empty stream
     * @return {@link MeldavikAudioInputDevice}
     */
    public Stream<MeldavikAudioInputDevice> getAttachedAudio() {
        // Produces one audio device per audio data source. Each gets the camera UDN as its id, one
        // channel, the audio legacy id (which may be null) and a name such as "Lobby - Audio" for
        // friendly name "Lobby".
        return dataSourcesBuilder.getAudioDataSources()
            .map(ads -> MeldavikAudioInputDevice.newBuilder()
                .add(ads)
                .withId(cameraDeviceId)
                .withNumberOfChannels(1)
                .withLegacyDataSourceId(audioLegacyDataSourceId)
                .withName(friendlyName + " - Audio")
                .build());
    }

    @Override
    public ByteBuffer getSnapShot(Optional<Resolution> resolution) {
        // The snapshot client was built with the stream discovery URL taken during construction.
        return snapshotClient.getSnapshot();
    }

    @Override
    public ImmutableMap<String, VideoStreamSettings> getStreamSettings() {
        // A missing stream configuration service yields an empty map rather than an error, unlike
        // setStreamSettings.
        if (!streamConfigurationService.isPresent()) {
            return ImmutableMap.of();
        }
        try {
            GetAllCurrentConfiguration getConfigurationRequest = new GetAllCurrentConfiguration();
            getConfigurationRequest.setStreamType(STREAM_TYPE_VIDEO);

            GetAllCurrentConfigurationResponse getConfigurationResponse =
                    streamConfigurationService.get().execute(getConfigurationRequest, GetAllCurrentConfigurationResponse.class);

            ConfigurationInfo streamConfigurationInfo = getConfigurationResponse.getResult();
            ImmutableMap.Builder<String, VideoStreamSettings> videoStreamSettings = ImmutableMap.builder();

            if (streamConfigurationInfo != null) {
                // Each stream entry is cast to StreamConfigurationInfo and keyed by the data
                // source id built from the camera id and stream id. If two entries produce the
                // same key, build() throws and the handler below converts the error.
                Suppressor.start()
                    .doSuppressedForEach(streamConfigurationInfo.getStreamInfo().stream(),
                         streamInfo -> {
                            StreamConfigurationInfo stream = (StreamConfigurationInfo) streamInfo;
                            videoStreamSettings.put(
                                DataSourcesBuilder.generateDateSourceId(cameraDeviceId, stream.getStream().getId()),
                                MeldavikStreamSettingsUtil.createVideoStreamSettings(stream, stream.getStream().getId(), deviceIpAddress));
                    })
                    .suppress();
            }
            return videoStreamSettings.build();

        } catch (Exception e) {
            // Any failure is turned into a DriverException by ResponseUtil, logged and rethrown to
            // the caller.
            DriverException ex = ResponseUtil.toProperException(e);
            LOG.error("Exception occured while get stream settings : {}", ex);
            throw ex;
        }

    }

    @Override
    public void setStreamSettings(ImmutableListMultimap<String, DeviceSetting<?>> settingsMap) {
        // Writing needs the service, so its absence is an error here rather than an empty result.
        if (!streamConfigurationService.isPresent()) {
            throw new UnsupportedOperationException("The stream configuration control URL is missing for this device.");
        }
        // A null or empty map returns before any request, so the device is not contacted.
        if (settingsMap == null || settingsMap.isEmpty()) {
            return;
        }
        // The save request carries the full setting list for every stream, so current values are
        // read first and only the named settings are replaced; anything not named is sent back
        // unchanged.
        try {
            // read all settings to find content which needs to be overwritten
            GetAllCurrentConfiguration getConfigurationRequest = new GetAllCurrentConfiguration();
            getConfigurationRequest.setStreamType(STREAM_TYPE_VIDEO);

            GetAllCurrentConfigurationResponse getConfigurationResponse =
                    streamConfigurationService.get().execute(getConfigurationRequest, GetAllCurrentConfigurationResponse.class);

            ConfigurationInfo streamConfigurationInfo = getConfigurationResponse.getResult();

            // create new streamIDSettings
            StreamIDSettingsList streamIdsettinglist = new StreamIDSettingsList();
            streamConfigurationInfo.getStreamInfo().forEach(si -> {
                // A stream with no entry in the map gets an empty collection from the multimap, so
                // its settings are resent as they are.
                ImmutableCollection<DeviceSetting<?>> newSettings = settingsMap.get(
                        DataSourcesBuilder.generateDateSourceId(getId(), si.getStream().getId()));
                List<Setting> settingList = si.getResult().getSetting();

                // update all settings values
                newSettings.forEach(v -> {
                    if (v != null && v.getValue().isPresent()) {
                        // Names match case-insensitively. Example: an existing "FrameRate" 30 and
                        // a new "framerate" 15 remove the old entry and append the new one. A
                        // setting with an empty value is skipped and the current value stays. If a
                        // name repeats in the input, the last one wins.
                        settingList.removeIf(p -> p.getName().equalsIgnoreCase(v.getName()));
                        settingList.add(MeldavikStreamSettingsUtil.createSetting(v.getName(), v.getValue().get().toString()));
                    }
                });

                // Each stream's settings are copied into a fresh StreamSettings and paired with
                // the stream identity from the response, so stream ids match what the device
                // reported.
                StreamIDSettings streamIDSettings = new StreamIDSettings();
                streamIDSettings.setStream(si.getStream());

                StreamSettings settings = new StreamSettings();
                settings.getSetting().addAll(si.getResult().getSetting());
                streamIDSettings.setSettings(settings);

                streamIdsettinglist.getStreamIDSettings().add(streamIDSettings);
            });

            SaveAllSettings saveRequest = new SaveAllSettings();
            saveRequest.setStreamType(STREAM_TYPE_VIDEO);
            saveRequest.setStreamSettingsList(streamIdsettinglist);
            try {
                // On a SOAP 1.1 or 1.2 fault the save is retried through retryWithDefaultGOP; only
                // when that reports false is the original fault wrapped in a DriverException.
                streamConfigurationService.get().execute(saveRequest, SaveAllSettingsResponse.class, 5000, 60000);
            } catch (Soap11FaultException | Soap12FaultException e) {
                if (!MeldavikStreamSettingsUtil.retryWithDefaultGOP(saveRequest, streamConfigurationService)) {
                    throw new DriverException(e);
                }
            }
        } catch (Exception e) {
            // This outer handler also catches the wrapped fault above, so every failure leaves
            // through ResponseUtil conversion and logging.
            DriverException ex = ResponseUtil.toProperException(e);
            LOG.error("Exception occured while set stream settings : {}", ex);
            throw ex;
        }
    }

    /**
     * Gets Legacy VideoDataSourceId
     * Which has the form deviceId/serviceId
     * @return legacyDataId
     */
    public String getLegacyDataSourceId() {
        return legacyDataSourceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Passes the authentication mode on to the PTZ client; does nothing when no PTZ client was
     * created.
     */
    public void updateMeldavikApiOpenAuth(boolean isMeldavikApiOpenAuth) {
        if (ptzClient != null) {
            ptzClient.updateMeldavikApiOpenAuth(isMeldavikApiOpenAuth);
        }
    }
}
