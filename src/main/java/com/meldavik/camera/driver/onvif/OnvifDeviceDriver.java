/*
 * Drives an ONVIF device through its SOAP services. initialize reads device information and
 * capabilities, opens the media service, fetches the media profiles, builds one camera device per
 * video source and audio input devices paired with those cameras, then sets up optional edge
 * storage and the device-management client. doRefresh rereads device information, refreshes every
 * camera and recalculates the device clock offset at most once per sync interval. The
 * AtomicInteger clock offset is handed to each service and component created here, and the setup
 * and eventing steps throw UnAuthorizedException when it is absent. Users, time, firmware, backup
 * and reboot calls go to the device-management client, and events go through a pull-point manager
 * built on demand.
 */
package com.meldavik.camera.driver.onvif;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.AlarmInput;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DateTimeSource;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.EdgeStorage;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.FileAttachment;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.NtpInformation;
import com.meldavik.camera.driver.api.RelayOutput;
import com.meldavik.camera.driver.api.SystemDateTime;
import com.meldavik.camera.driver.api.User;
import com.meldavik.camera.driver.api.exception.DeviceNotAvailableException;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.EventSubscriptionException;
import com.meldavik.camera.driver.api.exception.NoSuchRelayException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.camera.driver.core.BaseDeviceDriver;
import com.meldavik.camera.driver.onvif.eventing.EventingContext;
import com.meldavik.camera.driver.onvif.eventing.EventingStrategyFactory;
import com.meldavik.camera.driver.onvif.eventing.PullPointEventingManager;
import com.meldavik.camera.onvif.profileg.OnvifProfileG;
import com.meldavik.camera.onvif.soap.ExceptionUtil;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.camera.onvif.soap.OnvifDeviceManagementClient;
import com.meldavik.camera.onvif.soap.OnvifHandshakeHelper;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.camera.onvif.soap.OnvifUtil;
import com.meldavik.stargate.media.rtsp.server.BadRequestException;
import com.meldavik.vms.soap.Soap12FaultException;
import com.meldavik.vms.soap.SoapUnauthorizedException;
import com.meldavik.vms.util.MonotonicInstant;

import java.io.File;
import java.net.InetAddress;
import java.net.URI;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.client.Client;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.Duration;
import org.onvif.ver10.media.wsdl.GetAudioSources;
import org.onvif.ver10.media.wsdl.GetAudioSourcesResponse;
import org.onvif.ver10.media.wsdl.GetProfiles;
import org.onvif.ver10.media.wsdl.GetProfilesResponse;
import org.onvif.ver10.media.wsdl.GetVideoSources;
import org.onvif.ver10.media.wsdl.GetVideoSourcesResponse;
import org.onvif.ver10.schema.AudioSource;
import org.onvif.ver10.schema.PTZConfiguration;
import org.onvif.ver10.schema.Profile;
import org.onvif.ver10.schema.VideoSource;
import org.onvif.ver20.ptz.wsdl.GetConfigurations;
import org.onvif.ver20.ptz.wsdl.GetConfigurationsResponse;
import org.onvif.ver20.ptz.wsdl.GetNodes;
import org.onvif.ver20.ptz.wsdl.GetNodesResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnvifDeviceDriver extends BaseDeviceDriver {

    /**
     * Fixed identifier returned by getDriverId, so the same driver is reported under the same UUID
     * on every run.
     */
    static final UUID ID = UUID.fromString("4fbf5137-ebc9-439d-a2c0-f5915887a57d");

    static final String FRIENDLY_NAME = "ONVIF Profile-S";

    static final int VERSION = 2;

    /**
     * Minimum gap between two clock-offset recalculations in doRefresh; refreshes that come sooner
     * reuse the stored offset.
     */
    private static final Duration TIME_SYNC_INTERVAL = Duration.standardMinutes(15);

    private static final Logger LOG = LoggerFactory.getLogger(OnvifDeviceDriver.class);

    /**
     * Empty until initialize runs, then one entry per video source in the order the device
     * returned them; createAudioInputDevices and the eventing context both read this list.
     */
    private ImmutableList<OnvifCameraDevice> cameras;

    private ImmutableList<AudioInputDevice> audioInputs;

    /**
     * Device-management endpoint given at construction; it is the only service available before
     * capabilities are known, and it is used for device information, capabilities and the clock
     * handshake.
     */
    private OnvifService deviceService;

    /**
     * Built in initialize from the media address in the capabilities, so it is null until
     * initialize has run.
     */
    private OnvifService mediaService;

    /**
     * Replaced on every subscribeToEvents call with a service for the eventing address the device
     * reported.
     */
    private OnvifService eventingService;

    private Optional<EdgeStorage> edgeStorageOpt;

    private boolean supportsPullPointEventing;

    private OnvifDriverConfiguration driverConfig;

    private Optional<EventReceiver> eventReceiver;

    private Optional<PullPointEventingManager> pullPointManager;

    /**
     * Read by initialize and used again later by subscribeToEvents, which therefore needs
     * initialize to have completed first.
     */
    private OnvifCapabilities capabilities;

    private OnvifDeviceManagementClient deviceClient;

    /**
     * Shared clock offset between this host and the device. The same counter object is passed to
     * the media, PTZ, eventing and recording components, so setting it here reaches every holder
     * of that object. The device service keeps its own counter, which is updated separately.
     */
    private final Optional<AtomicInteger> deviceTimeOffset;

    /**
     * Set at the end of initialize and advanced by doRefresh whenever a resync is attempted,
     * whether or not the resync succeeded.
     */
    private MonotonicInstant lastTimeOffsetCheckTs;

    private Client jaxRsClient;

    /**
     * Written only by updateAuthenticationStatus and read by isAuthenticated; it stays false until
     * the first check succeeds.
     */
    private boolean isAuthorized;

    public OnvifDeviceDriver(final OnvifDriverConfiguration config, final OnvifService deviceService,
        final InetAddress addr, final Optional<Credentials> credentials, final Optional<AtomicInteger> deviceTimeOffset,
        Client jaxRsClient) {
        super(addr, credentials);
        this.deviceService = Objects.requireNonNull(deviceService);
        this.cameras = ImmutableList.of();
        this.audioInputs = ImmutableList.of();
        this.deviceTimeOffset = deviceTimeOffset;
        this.pullPointManager = Optional.empty();
        this.eventReceiver = Optional.empty();
        this.driverConfig = Objects.requireNonNull(config);
        this.edgeStorageOpt = Optional.empty();
        this.jaxRsClient = jaxRsClient;
        // The management client shares the device service and the JAX-RS client, and takes its
        // request timeout from the configuration; its init is called only near the end of
        // initialize.
        this.deviceClient = new OnvifDeviceManagementClient(deviceService, config.getConfigRequestTimeOutMs(),
            jaxRsClient);
        // Stores the configuration in the shared driver context under the CONFIG key, where any
        // component holding that context can read it.
        getContext().setProperty("CONFIG", config);

    }

    @Override
    public UUID getDriverId() {
        return ID;
    }

    @Override
    public int getDriverVersion() {
        return VERSION;
    }

    @Override
    public ImmutableList<OnvifCameraDevice> getCameraDevices() {
        return cameras;
    }

    @Override
    public ImmutableList<AudioInputDevice> getAudioInputDevices() {
        return audioInputs;
    }

    /**
     * Public entry point that delegates to subscribeToEvents; capabilities must already have been
     * loaded by initialize.
     */
    public void subscribeForEvents(EventReceiver receiver) throws EventSubscriptionException {
        subscribeToEvents(receiver);
    }

    @Override
    public void unsubscribeFromEvents() {
        // Calling this twice is harmless: after the first stop the manager is cleared, so the
        // second call finds it empty and does nothing.
        if (pullPointManager.isPresent()) {
            pullPointManager.get().stop();
            pullPointManager = Optional.empty();
        }
    }

    @Override
    protected DeviceInformation initialize() throws Exception {

        // Without a clock offset no signed service can be created, so the driver refuses to start
        // and reports an authorization failure.
        if (deviceTimeOffset.isPresent() == false) {
            throw new UnAuthorizedException();
        }

        final boolean conformanceMode = driverConfig.profileSConformanceModeEnabled();

        final String host = getContext().getIpAddressAsStr();

        // do it straight out the gate ...
        final DeviceInformation deviceInfo =
            toDeviceInformation(OnvifDeviceInfo.get(deviceService, conformanceMode));

        capabilities = OnvifCapabilities.getCapabilities(deviceService);

        // An absent media address and an empty string are treated the same way; both mean no
        // profiles or streams can be fetched.
        if (capabilities.getMediaXaddr().isPresent() == false
            || StringUtils.isEmpty(capabilities.getMediaXaddr().get())) {
            throw new DeviceNotSupportedException("No media capabilities returned from device at '%s'",
                host);
        }

        final URI mediaServiceEndpoint = URI.create(capabilities.getMediaXaddr().get());

        mediaService = new OnvifService(jaxRsClient, mediaServiceEndpoint, getCredentials(),
            deviceTimeOffset.get());

        final GetProfiles getProfiles = new GetProfiles();

        final GetProfilesResponse getProfilesResponse = mediaService
            .execute(getProfiles, "http://www.onvif.org/ver10/media/wsdl/GetProfiles", GetProfilesResponse.class);

        for (final Profile profile : getProfilesResponse.getProfiles()) {
            LOG.info("profile {}", profile.getToken());
        }

        final List<Profile> profiles = getProfilesResponse.getProfiles();
        if (profiles == null || profiles.isEmpty()) {
            throw new DriverException("No profiles returned from device at '%s'", host);
        }

        // Order matters: the audio devices are built from the camera list and reuse each camera's
        // data-sources manager, so the cameras must exist first.
        cameras = createCameraDevices(profiles, capabilities, deviceInfo);
        audioInputs = createAudioInputDevices(deviceInfo, profiles, cameras, capabilities);
        // Starts the resync clock so that the first offset recalculation in doRefresh happens one
        // sync interval after initialization.
        lastTimeOffsetCheckTs = MonotonicInstant.now();
        initEdgeStorage(capabilities, deviceInfo);
        deviceClient.init();
        // Runs last, after the management client is initialized, because the check calls getUsers
        // through that client.
        updateAuthenticationStatus();
        return deviceInfo;
    }

    @Override
    protected DriverException toProperException(final Exception ex, final String message) {
        // Converts a failed driver call into the driver exception type chosen by the shared ONVIF
        // exception mapping.
        return ExceptionUtil.toProperException(ex, message);
    }

    @Override
    public Optional<EdgeStorage> getEdgeStorage() {
        return edgeStorageOpt;
    }

    private void initEdgeStorage(final OnvifCapabilities capabilities, final DeviceInformation deviceInfo) {
        if (deviceTimeOffset.isPresent() == false) {
            throw new UnAuthorizedException();
        }

        LOG.info("camera information {} {} {}", deviceInfo.getModelNumber(), deviceInfo.getSerialNumber(),
            deviceInfo.getVendor());
        // Edge storage is exposed only when the capabilities report recording support; otherwise
        // getEdgeStorage keeps returning an empty Optional.
        if (capabilities.supportsRecording()) {
            final OnvifProfileG profileG = new OnvifProfileG(capabilities, getContext(),
                deviceTimeOffset.get(), jaxRsClient);
            edgeStorageOpt = Optional.of(profileG);
            final OnvifProfileG profileG1 = new OnvifProfileG(capabilities, getContext(),
                deviceTimeOffset.get(), jaxRsClient);
            edgeStorageOpt = Optional.of(profileG1);
        } else {
            LOG.info("Device at {} does not support recording capabilities", getContext().getIpAddressAsStr());
        }
    }

    @Override
    protected void shutdown() {
        unsubscribeFromEvents();
    }

    @Override
    protected DeviceInformation doRefresh() {
        // The conformance-mode flag is reread on every refresh, so a configuration change affects
        // the next device-information fetch.
        final boolean conformanceMode = driverConfig.profileSConformanceModeEnabled();
        final DeviceInformation info =
            toDeviceInformation(OnvifDeviceInfo.get(deviceService, conformanceMode));

        // refresh device time offset once the sync interval has elapsed ...
        final MonotonicInstant now = MonotonicInstant.now();
        // Example: if the last check was 16 minutes ago, 16 exceeds the 15-minute interval, so the
        // offset is recalculated and the timestamp moves to now; at 10 minutes nothing is
        // recalculated. This depends on lastTimeOffsetCheckTs having been set by initialize.
        if (now.since(lastTimeOffsetCheckTs).isLongerThan(TIME_SYNC_INTERVAL)) {
            calculateDeviceTimeOffset();
            lastTimeOffsetCheckTs = now;
        }

        // Each camera refreshes itself in list order; an exception from one camera ends the
        // refresh before the authentication status is updated.
        cameras.forEach(c -> c.refresh());
        updateAuthenticationStatus();

        return info;
    }

    private void calculateDeviceTimeOffset() {
        if (deviceTimeOffset.isPresent() == false) {
            throw new UnAuthorizedException();
        }

        try {
            // The handshake result goes into the shared counter first, then that same value is
            // copied into the device service's own counter, so both hold the same offset.
            deviceTimeOffset.get().set(OnvifHandshakeHelper.calculateDeviceTimeOffset(deviceService));
            deviceService.getDeviceTimeOffset().set(deviceTimeOffset.get().get());
        } catch (final Exception e) {
            LOG.error("Unable to retrieve SystemDateAndTime from device '{}', reason: {}",
                getContext().getIpAddressAsStr(), e.getMessage());
        }
    }

    private ImmutableList<OnvifCameraDevice> createCameraDevices(final List<Profile> profiles,
        final OnvifCapabilities capabilities, final DeviceInformation deviceInfo)
        throws DeviceNotSupportedException {
        if (deviceTimeOffset.isPresent() == false) {
            throw new UnAuthorizedException();
        }

        final String host = getContext().getIpAddressAsStr();

        final ImmutableList.Builder<OnvifCameraDevice> builder = ImmutableList.builder();

        // Starts as an empty list, so every camera is given an empty PTZ configuration list when
        // PTZ is unsupported or the device is blacklisted.
        List<PTZConfiguration> ptzConfigs = Arrays.asList();
        final GetVideoSourcesResponse response = mediaService.execute(new GetVideoSources(),
            "http://www.onvif.org/ver10/media/wsdl/GetVideoSources", GetVideoSourcesResponse.class);

        final List<VideoSource> sources = response.getVideoSources();

        // A device without video sources cannot produce any camera device, so initialization fails
        // here.
        if (sources == null || sources.isEmpty()) {
            throw new DeviceNotSupportedException("No VideoSources returned from device at '%s'", host);
        }

        final boolean supportsPTZ = capabilities.supportsPTZ();

        if (!supportsPTZ
            || driverConfig.isPTZBlackListed(deviceInfo.getVendor(), deviceInfo.getModelNumber())) {
            LOG.info("This device is either blacklisted or doesn't have any PTZ Capabilities");
        } else {
            // Relies on the capabilities providing a PTZ address whenever supportsPTZ is true.
            final URI ptzServiceEndpoint = URI.create(capabilities.getPTZXaddr().get());

            final OnvifService ptzService = new OnvifService(jaxRsClient, ptzServiceEndpoint,
                getCredentials(), deviceTimeOffset.get());

            ptzService.execute(new GetNodes(), "http://www.onvif.org/ver20/ptz/wsdl/GetNodes",
                GetNodesResponse.class);

            final GetConfigurationsResponse ptzResp =
                ptzService.execute(new GetConfigurations(), "http://www.onvif.org/ver20/ptz/wsdl/GetConfigurations",
                    GetConfigurationsResponse.class);

            // The PTZ configurations are not split by source; every camera built below receives
            // the whole list.
            ptzConfigs = ptzResp.getPTZConfiguration();
        }
        boolean canCreateProfiles = true;
        // For this vendor, matched case-insensitively, profile creation is always disabled,
        // regardless of the profile limit.
        if (deviceInfo.getVendor().equalsIgnoreCase("Honeywell")) {
            LOG.info("Camera device '{}' is a Honeywell, disabling profile creation",
                getContext().getIpAddressAsStr());
            canCreateProfiles = false;
        } else if (capabilities.getMediaXaddr().isPresent()) {
            // Each video source may need two new profiles on top of the existing ones. Example: 4
            // existing profiles and 2 sources need 4 + 2 × 2 = 8; with a device maximum of 8
            // creation is allowed, with a maximum of 6 it is not.
            final int totalRequired = profiles.size() + sources.size() * 2;
            canCreateProfiles = totalRequired <= capabilities.getMaximumNumberOfProfiles().intValue();
        }
        // Gives each camera its zero-based position in the device's video-source order, so the
        // first source is 0 and the second is 1.
        int sourceIdx = 0;
        for (final VideoSource source : sources) {
            builder.add(OnvifCameraDevice.builder()
                .withIndexedSource(new IndexedVideoSource(source, sourceIdx++))
                .withDeviceInfo(deviceInfo)
                .withCanCreateProfiles(canCreateProfiles)
                .withCapabilities(capabilities)
                .withPtzConfigurations(ptzConfigs)
                .withContext(getContext())
                .withCredentials(getCredentials())
                .withDeviceTimeOffset(deviceTimeOffset.get())
                .withOnvifMediaService(mediaService)
                .withProfiles(profiles)
                .withTransportPreference(getTransportPreference())
                .withJaxRsClient(jaxRsClient)
                .build());
        }
        return builder.build();
    }

    private ImmutableList<AudioInputDevice> createAudioInputDevices(final DeviceInformation deviceInfo,
        final List<Profile> profiles,
        final ImmutableList<OnvifCameraDevice> cameraDevices, final OnvifCapabilities capabilities) {

        // Audio is optional: any failure in this method is logged and produces a shorter list or
        // an empty one, and it never stops initialization.
        final String host = getContext().getIpAddressAsStr();
        final ImmutableList.Builder<AudioInputDevice> builder = ImmutableList.builder();

        try {
            final GetAudioSourcesResponse response = mediaService.execute(new GetAudioSources(),
                "http://www.onvif.org/ver10/media/wsdl/GetAudioSources", GetAudioSourcesResponse.class);

            final List<AudioSource> sources = response.getAudioSources();

            if (sources == null || sources.isEmpty()) {
                LOG.info("No Audio Sources returned from device at '{}', audio not supported", host);
                return ImmutableList.of();
            }

            // A single builder is reused for every source, and clear() resets it before each
            // device is built.
            final OnvifAudioInputDevice.Builder audioBuilder = OnvifAudioInputDevice.newBuilder();

            int index = 0;
            for (final AudioSource source : sources) {

                // The id is a name-based UUID built from the device id and the source token, so
                // the same source on the same device gets the same id every time.
                final String value = String.format("%s:%s", deviceInfo.getId(), source.getToken());
                final String deviceId = UUID.nameUUIDFromBytes(value.getBytes()).toString();

                // Audio sources are paired with cameras by position: the first audio source uses
                // the first camera's data-sources manager, the second uses the second, and so on.
                final OnvifDataSourcesManager mgr =
                    cameraDevices.get(index++).getDataSourcesManager();

                // The index has already been incremented by the line above, so the first source
                // passes 1 and the name numbering is one-based.
                final String audioName = buildAudioDeviceName(deviceInfo, index, sources.size());

                builder.add(audioBuilder.clear()
                    .withId(deviceId)
                    .withType(AudioInputDevice.Type.UNKNOWN)
                    .withDataSourceManager(mgr)
                    .withNumberOfChannels(source.getChannels())
                    .withName(audioName)
                    .build());
                try {
                    // The device is added to the list before audio is configured, so a
                    // configuration failure is logged but the audio device is still exposed.
                    mgr.configureAudio(source, deviceId, profiles);
                } catch (final Exception e) {
                    LOG.warn("Unable to configure audio for source '{}', at {}", source.getToken(), host);
                }
            }
        } catch (final Exception e) {
            LOG.warn("Unable to configure audio support for '{}', reason: {}", host, e.getMessage());
        }

        return builder.build();
    }

    /*
     * Only pull-point eventing is supported:
     * 1) If the device reports pull-point support, enable it.
     * 2) If the device only reports subscription policy support, eventing is left disabled.
     * 3) Otherwise try pull-point eventing anyway.
     */
    private void subscribeToEvents(final EventReceiver receiver) throws EventSubscriptionException {
        // Checked before the capabilities are read, so a missing offset is reported as an
        // authorization failure and not as a subscription error.
        if (deviceTimeOffset.isPresent() == false) {
            throw new UnAuthorizedException();
        }

        final String ip = getContext().getIpAddressAsStr();
        final DeviceInformation info = getContext().getDeviceInfo();

        /*
         * Don't bother checking for subscription/policy support, if the device explicitly
         * doesn't provide an eventing service url
         */
        final String eventingEndpoint = capabilities.getEventXaddr();
        if (eventingEndpoint == null) {
            throw new EventSubscriptionException("Eventing service url not provided by device '%s'.",
                ip);
        }
        // URI.create throws IllegalArgumentException on a malformed address; this propagates
        // unchecked and is not turned into an EventSubscriptionException.
        final URI eventingServiceEndpoint = URI.create(eventingEndpoint);

        eventingService = new OnvifService(jaxRsClient, eventingServiceEndpoint, getCredentials(),
            deviceTimeOffset.get());

        if (capabilities.isWSPullPointSupport()) {
            LOG.info("Device '{}' supports pull-point subscriptions, enabling pull-point eventing support", ip);
            enablePullPointEventing(info, eventingServiceEndpoint, receiver);
        } else if (capabilities.WSSubscriptionPolicySupport()) {
            // In this case nothing is subscribed and no exception is thrown, so the caller
            // receives no events and no error.
            LOG.info("Device '{}' supports event subscriptions, only pull-point is supported", ip);
        } else {

            /*
             * The reported capabilities may not be accurate, so rather than throwing an
             * exception, attempt pull-point eventing to determine if it is truly supported.
             */
            LOG.info("Device '{}' returned false for eventing capabilites, checking pull-point support", ip);
            enablePullPointEventing(info, eventingServiceEndpoint, receiver);
        }
    }

    /**
     * Builds the pull-point eventing manager for the device and starts it if it
     * initializes successfully.
     */
    private void enablePullPointEventing(final DeviceInformation info, final URI eventingServiceEndpoint,
        final EventReceiver receiver) throws EventSubscriptionException {
        // Thrown outside the try block below, so it reaches the caller as-is and is not wrapped as
        // an EventSubscriptionException.
        if (deviceTimeOffset.isPresent() == false) {
            throw new UnAuthorizedException();
        }

        try {
            final String vendor = info.getVendor();
            // The eventing strategy is chosen by vendor and is given the current camera list, so
            // events can be matched to the cameras built in initialize.
            final EventingContext ctx = EventingContext.builder()
                .withCameras(cameras)
                .withDeviceId(info.getId())
                .withEventingService(eventingService)
                .withEventReciever(receiver)
                .withDriverContext(getContext())
                .build();

            final PullPointEventingManager mgr = PullPointEventingManager.builder()
                .withDriverContext(getContext())
                .withDeviceInfo(info)
                .withEventingService(eventingService)
                .withEventingStrategy(EventingStrategyFactory.getStrategy(ctx, vendor))
                .withTimeOffset(deviceTimeOffset.get())
                .build();

            // When initialize returns false, the manager is dropped without notice: any earlier
            // manager and receiver remain in place and no exception is thrown.
            if (mgr.initialize()) {
                pullPointManager = Optional.of(mgr);
                pullPointManager.get().start();
                eventReceiver = Optional.of(receiver);
            }

        } catch (final Exception e) {
            // Any failure while building, initializing or starting the manager, including one from
            // the strategy factory, is reported as an EventSubscriptionException with the original
            // cause attached.
            throw new EventSubscriptionException("Pull-Point eventing not supported, reason: %s", e,
                e.getMessage());
        }
    }

    private DeviceInformation toDeviceInformation(final OnvifDeviceInfo deviceInfo) {
        final String macAddr = deviceInfo.getMacAddress();
        // The MAC address is preferred as the identity seed and the serial number is the fallback,
        // so the derived id is stable for a device across runs.
        final String seed = (macAddr != null ? macAddr : deviceInfo.getSerialNumber());
        return DeviceInformation.builder()
            .withId(UUID.nameUUIDFromBytes(seed.getBytes()).toString())
            .withDeviceType(cameras.size() > 1 ? DeviceTypeEnum.ENCODER : DeviceTypeEnum.CAMERA)
            .withFirmwareVersion(deviceInfo.getFirmwareVersion())
            .withMacAddress(macAddr != null ? macAddr : "")
            .withVendor(deviceInfo.getManufacturer())
            .withModelNumber(deviceInfo.getModelNumber())
            .withSerialNumber(deviceInfo.getSerialNumber())
            .build();
    }

    @Override
    public ImmutableList<AlarmInput> getAlarmInputs() {
        // No alarm inputs or relay outputs are exposed by this driver, so both lists are always
        // empty.
        return ImmutableList.of();
    }

    @Override
    public ImmutableList<RelayOutput> getRelayOutputs() {
        return ImmutableList.of();
    }

    @Override
    public void setRelayOutputState(final String relayId, final IOState state)
        throws NoSuchRelayException {
        // Relay control is not available on this driver, so every call fails, whatever relay id is
        // given.
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateUsers(final List<User> users) throws BadRequestException {
        // The user, NTP, date-time, firmware, reboot and backup methods below forward directly to
        // the device-management client, which owns the requests and their errors.
        deviceClient.setUser(users);
    }

    @Override
    public void createUsers(final List<User> users) throws BadRequestException {
        deviceClient.createUsers(users);
    }

    @Override
    public void deleteUsers(final List<String> userNames) throws BadRequestException {
        deviceClient.deleteUser(userNames);
    }

    @Override
    public List<User> getUsers() throws BadRequestException {
        return deviceClient.getUsers();
    }

    @Override
    public Optional<NtpInformation> getNTPSettings() throws BadRequestException {
        return deviceClient.getNTPSettings();
    }

    @Override
    public void setNTPSettings(final NtpInformation information) throws BadRequestException {
        deviceClient.setNTPSettings(information);
    }

    @Override
    public SystemDateTime getSystemDateTime() throws BadRequestException {
        return deviceClient.getSystemDateTime();
    }

    @Override
    public void setSystemDateTime(final DateTimeSource source,
        final boolean enableDst,
        final Optional<LocalDateTime> utcTime,
        final Optional<String> timezone) {
        deviceClient.setSystemDateTime(source, enableDst, utcTime, timezone);
    }

    @Override
    public boolean upgradeSystemFirmware(final File firmware) {
        return deviceClient.upgradeSystemFirmware(firmware);
    }

    @Override
    public void reboot() {
        deviceClient.reboot();

    }

    @Override
    public FileAttachment getDeviceBackup() {
        return deviceClient.getDeviceBackup();
    }

    @Override
    public boolean isBackupSupported() {
        return deviceClient.isBackupSupported();
    }

    @Override
    public boolean restore(final byte[] data) {
        return deviceClient.restore(data);
    }

    @Override
    public boolean isAuthenticated() {
        // Reflects the outcome of the last authentication check made during initialize or
        // doRefresh; no new request is sent here.
        return isAuthorized;
    }

    /**
     * Check to see if credentials are valid
     * with a call to fetch users.
     */
    private void updateAuthenticationStatus() {
        // The outer handlers classify whatever escapes the inner try, including failures from the
        // retry: an unauthorized response clears the flag, and anything else is treated as the
        // device being unavailable.
        try {
            try {
                getUsers();
                isAuthorized = true;
            } catch (Soap12FaultException | SoapUnauthorizedException suie) {
                // retry once after re-syncing the device time offset
                if (deviceTimeOffset.isPresent()) {
                    // The retry uses the refreshed offset, copied into the device service's own
                    // counter as well. An exception from this resync also falls through to the outer
                    // handlers.
                    deviceTimeOffset.get().set(OnvifHandshakeHelper.calculateDeviceTimeOffset(deviceService));
                    deviceService.getDeviceTimeOffset().set(deviceTimeOffset.get().get());
                    getUsers();
                    isAuthorized = true;
                } else {
                    isAuthorized = false;
                }
            }
        } catch (SoapUnauthorizedException e) {
            isAuthorized = false;
        } catch (Soap12FaultException e) {
            // A SOAP 1.2 fault that is not an authorization fault means the device is failing for
            // some other reason, so it is raised as unavailability and not as bad credentials.
            if (!OnvifUtil.isUnauthorizedFault(e)) {
                throw new DeviceNotAvailableException(e);
            }
            isAuthorized = false;
        } catch (Exception e) {
            // A DeviceNotAvailableException that has already been raised passes through unchanged
            // instead of being wrapped a second time.
            Throwables.throwIfInstanceOf(e, DeviceNotAvailableException.class);
            throw new DeviceNotAvailableException(e);
        }
    }

    @Override
    public Optional<Credentials> getDefaultCredentials() {
        final DeviceInformation info = getDeviceInformation();
        // Before any device information is known, a fixed fallback pair is returned; after that,
        // the default depends on the configured vendor.
        if (info == null) {
            return Optional.of(new Credentials("admin", "admin"));
        }
        return driverConfig.getDefaultCredentials(info.getVendor());
    }

}
