package com.meldavik.camera.driver.meldavik;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.meldavik.camera.driver.api.AlarmInput;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DateTimeSource;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.EdgeStorage;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.FileAttachment;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.NtpInformation;
import com.meldavik.camera.driver.api.RelayOutput;
import com.meldavik.camera.driver.api.SystemDateTime;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.User;
import com.meldavik.camera.driver.api.event.VideoLossEvent;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.EventSubscriptionException;
import com.meldavik.camera.driver.api.exception.NoSuchRelayException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.meldavik.firmware.FirmwareClient;
import com.meldavik.camera.driver.meldavik.gena.GenaSubscriber;
import com.meldavik.camera.driver.meldavik.gena.GenaSubscription;
import com.meldavik.camera.driver.meldavik.util.SoapService;
import com.meldavik.camera.driver.util.OnlineCheckUtil;
import com.meldavik.camera.driver.util.UPnPDeviceDescriptionClient;
import com.meldavik.camera.onvif.profileg.OnvifProfileG;
import com.meldavik.camera.onvif.soap.ExceptionUtil;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.camera.onvif.soap.OnvifDeviceManagementClient;
import com.meldavik.camera.onvif.soap.OnvifHandshakeHelper;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.schemas.service.pelcoconfiguration._1.GetConfiguration;
import com.meldavik.schemas.service.pelcoconfiguration._1.GetConfigurationResponse;
import com.meldavik.schemas.service.pelcoconfiguration._1.MeldavikConfiguration;
import com.meldavik.schemas.service.pelcoconfiguration._1.Restart;
import com.meldavik.schemas.service.pelcoconfiguration._1.RestartResponse;
import com.meldavik.schemas.service.softwareupdate._1.GetModules;
import com.meldavik.schemas.service.softwareupdate._1.GetModulesResponse;
import com.meldavik.schemas.service.softwareupdate._1.SoftwareUpdate;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfDevice;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfRootDevice;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfService;
import com.meldavik.vms.util.collections.ImmutableListCollector;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.network.UriUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements EventReceiver itself so that GENA subscriptions deliver into newEvent, which remaps
 * video-loss events and forwards them to the registered receiver.
 */
public class MeldavikDeviceDriver implements DeviceDriver, EventReceiver {
    /**
     * Device-type URNs are compared exactly against DDF deviceType values to find camera, encoder,
     * relay-array and alarm-array nodes at any depth of the description tree.
     */
    protected static final String CAMERA_DEVICE_TYPE = "urn:schemas-meldavik-com:device:Camera:1";
    protected static final String ENCODER_DEVICE_TYPE = "urn:schemas-meldavik-com:device:Encoder:1";
    protected static final String RELAY_ARRAY_TYPE = "urn:schemas-meldavik-com:device:RelayArray:1";
    protected static final String ALARM_ARRAY_TYPE = "urn:schemas-meldavik-com:device:AlarmArray:1";

    /**
     * Fixed driver identity, returned unchanged by getDriverId and getDriverVersion.
     */
    static final UUID ID = UUID.fromString("2e8756de-2301-46bf-b65e-bdab5c01a895");
    static final String FRIENDLY_NAME = "Meldavik";
    static final int VERSION = 1;

    private static final Logger LOG = LoggerFactory.getLogger(MeldavikDeviceDriver.class);

    protected MeldavikDriverConfig meldavikDriverConfig;
    protected InetAddress ipAddress;
    /**
     * Port of the unit's HTTP services. It is replaced with the port of the description URI by
     * init() and by SSDP rediscovery in refresh(). Service and subscription URLs built after a
     * change use the new value.
     */
    private int port;
    protected TransportPreference transportPreference = TransportPreference.UNICAST;
    /**
     * Never null, because every constructor rejects a null Optional with checkNotNull; an empty
     * Optional means no credentials are known.
     */
    protected Optional<Credentials> credentials;
    protected DriverEnvironment env;
    protected Client jaxRsClient;
    /**
     * Shared with every camera and the auth helper. It is emptied when ONVIF setup fails for any
     * reason other than an authorization error.
     */
    protected Optional<OnvifService> onvifDeviceService = Optional.empty();

    /**
     * Child lists start empty and are replaced whole by init(DdfRootDevice), so the getters return
     * empty lists before the first successful initialization.
     */
    private ImmutableList<MeldavikCameraDevice> devices = ImmutableList.of();
    private ImmutableList<MeldavikRelayArray> relayArrayDevices = ImmutableList.of();
    private ImmutableList<MeldavikAlarmArray> alarmArrayDevices = ImmutableList.of();

    /**
     * Both flags are set by init and cleared together after three consecutive refresh failures. A
     * cleared isInitialized makes the next successful refresh run a full init instead of a
     * camera-only refresh.
     */
    private boolean isOnline;
    private boolean isInitialized;
    private String deviceId;
    private Optional<EventReceiver> eventReceiver = Optional.empty();
    private GenaSubscriber genaSubscriber;
    /**
     * Counts consecutive refresh failures; reset to zero on success and when the third failure
     * takes the unit offline.
     */
    private int refreshFailureCount = 0;
    private String model = "unknown";
    /**
     * Maps each active GENA subscription to the id returned by genaSubscriber.subscribe, which is
     * the value unsubscribe takes. A ConcurrentHashMap lets entries be removed while a
     * Sets.difference view over its keys is being iterated.
     */
    private Map<GenaSubscription, String> genaSubscriptions = new ConcurrentHashMap<>();
    private OnvifProfileG edgeStorage;
    private URI firmwareHandlerURI;
    private DeviceInformation deviceInformation;

    /**
     * Null when the description lists no configuration service, in which case reboot throws
     * UnsupportedOperationException.
     */
    private SoapService meldavikConfigurationClient;
    private FirmwareClient softwareUpdateClient;
    /**
     * Empty until ONVIF setup succeeds. While it is empty, every user, NTP, date-time, backup and
     * restore method throws UnsupportedOperationException.
     */
    private Optional<OnvifDeviceManagementClient> onvifDeviceClient = Optional.empty();

    private URI ddfURI;

    private MeldavikModelQuirks quirks;
    private MeldavikAuthHelper authHelper;

    /**
     * None of the constructors contacts the device. init() or init(DdfRootDevice) must run before
     * device information, child lists or service clients are populated.
     */
    public MeldavikDeviceDriver(final GenaSubscriber genaSubscriber,
                             final DriverEnvironment env,
                             final MeldavikDriverConfig meldavikDriverConfig,
                             final InetAddress ipAddress,
                             final DdfRootDevice rootDevice,
                             final Integer port,
                             final Optional<Credentials> credentials,
                             final Client jaxRsClient,
                             final URI firmwareHandlerURI)
            throws DeviceNotSupportedException {
        this.env = env;
        this.genaSubscriber = genaSubscriber;
        this.meldavikDriverConfig = meldavikDriverConfig;
        this.ipAddress = ipAddress;
        this.port = port;
        this.credentials = Preconditions.checkNotNull(credentials);
        this.jaxRsClient = jaxRsClient;
        this.firmwareHandlerURI = firmwareHandlerURI;
    }

    public MeldavikDeviceDriver(final GenaSubscriber genaSubscriber,
                             final DriverEnvironment env,
                             final MeldavikDriverConfig meldavikDriverConfig,
                             final InetAddress ipAddress,
                             final Optional<Credentials> credentials,
                             final Client jaxRsClient,
                             final URI firmwareHandlerURI)
            throws DeviceNotSupportedException {
        // Takes the initial port from the configured service port; init() later replaces it with
        // the port of the description URI.
        this(genaSubscriber, env, meldavikDriverConfig, ipAddress, meldavikDriverConfig.getServicePort(),
                Preconditions.checkNotNull(credentials), jaxRsClient, firmwareHandlerURI);
    }

    public MeldavikDeviceDriver(final GenaSubscriber genaSubscriber,
                             final DriverEnvironment env,
                             final MeldavikDriverConfig meldavikDriverConfig,
                             final InetAddress ipAddress,
                             final int port,
                             final Optional<Credentials> credentials,
                             final Client jaxRsClient,
                             final URI firmwareHandlerURI)
            throws DeviceNotSupportedException {
        this.meldavikDriverConfig = meldavikDriverConfig;
        this.env = env;
        this.genaSubscriber = genaSubscriber;
        this.ipAddress = ipAddress;
        this.port = port;
        this.credentials = Preconditions.checkNotNull(credentials);
        this.jaxRsClient = jaxRsClient;
        this.firmwareHandlerURI = firmwareHandlerURI;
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
    public DeviceInformation getDeviceInformation() {
        return deviceInformation;
    }

    @Override
    public boolean isOnline() {
        return isOnline;
    }

    @Override
    public ImmutableList<MeldavikCameraDevice> getCameraDevices() {
        return devices;
    }

    /**
     * Combine the list of alarm array devices into a single list of alarm inputs
     */
    @Override
    public ImmutableList<AlarmInput> getAlarmInputs() {
        // Recomputed on each call from the current alarm arrays, so the result is empty before
        // initialization and follows any re-init.
        return alarmArrayDevices.stream()
                .flatMap(a -> a.getInputs().stream())
                .collect(ImmutableListCollector.create());
    }

    /**
     * Capture list of relay devices to return a flattened list of Relay outputs
     */
    @Override
    public ImmutableList<RelayOutput> getRelayOutputs() {
        return relayArrayDevices.stream()
                .flatMap(r -> r.getOutputs().stream())
                .collect(ImmutableListCollector.create());
    }


    @Override
    public void setRelayOutputState(String outputID, IOState ioState) throws NoSuchRelayException {
        // Every relay array is searched and every output whose id matches is triggered, so
        // duplicate ids across arrays all switch; found only records whether at least one match
        // occurred.
        boolean found = false;
        for (MeldavikRelayArray relay : relayArrayDevices) {
            ImmutableList<RelayOutput> relays = relay.getOutputs().stream()
                    .filter(ro -> ro.getId().equals(outputID))
                    .collect(ImmutableListCollector.create());
            found |= !relays.isEmpty();
            relays.forEach(o -> {
                // The channel is the text after the last colon, so an id ending in ':2' gives
                // channel '2'. An id without a colon gives the whole id, because lastIndexOf
                // returns -1 and the substring starts at 0.
                final String channel = o.getId().substring(o.getId().lastIndexOf(':') + 1);
                LOG.info("Triggering relay {} {} channel {}", ioState, relay.getId(), channel);
                relay.triggerRelay(channel, ioState);
            });
        }
        // Reached only when no array had a matching output, so nothing has been triggered.
        if (!found) {
            throw new NoSuchRelayException("Relay not found");
        }
    }


    @Override
    public void setTransportPreference(final TransportPreference transportPreference) {
        // Stored so that cameras built by a later init receive it, and pushed to the cameras that
        // already exist.
        this.transportPreference = transportPreference;
        for (MeldavikCameraDevice device : devices) {
            device.setTransportPreference(transportPreference);
        }
    }

    @Override
    public TransportPreference getTransportPreference() {
        return transportPreference;
    }

    @Override
    public synchronized void init() throws DriverException {
        try {
            // Fetches the description together with the URI it answered on. The port is taken from
            // that URI, so the service URLs built during init(DdfRootDevice) use the same host
            // port as the description.
            final Pair<DdfRootDevice, URI> ddfAndURI =
                    MeldavikDriverFactory.getDdf(ipAddress, port, meldavikDriverConfig.getTimeoutSeconds(), jaxRsClient);
            this.ddfURI = ddfAndURI.getRight();
            this.port = UriUtil.getPortOrDefault(ddfAndURI.getRight());
            init(ddfAndURI.getLeft());
        } catch (Exception ex) {
            // Any failure, including an unreadable description or a failing service call inside
            // init(DdfRootDevice), is converted by ExceptionUtil.toProperException and thrown with
            // the unit's address in the message.
            throw ExceptionUtil.toProperException(ex, "Failed to initialize '%s'", ipAddress);
        }
    }

    public synchronized void init(final DdfRootDevice rootDevice) {
        // The device id is derived first, because the alarm arrays and GENA subscriptions built
        // later carry it.
        this.deviceId = getDeviceIdFromDdf(rootDevice.getDevice());

        final String topDeviceModel = rootDevice.getDevice().getModelName().orElse("Unknown");
        // The model comes from the first camera node found below the root, falling back to the
        // root's model name. The description must contain at least one camera node, since get(0)
        // on an empty list throws.
        this.model = getDdfDevices(rootDevice, CAMERA_DEVICE_TYPE).get(0).getModelName().orElse(topDeviceModel);

        // Quirks are resolved before the cameras are built, because each camera receives them.
        this.quirks = getQuirksForModel(model, meldavikDriverConfig);
        this.deviceInformation = DeviceInformation.builder()
                .withId(deviceId)
                .withDeviceType(getDeviceType(rootDevice.getDevice(), DeviceTypeEnum.CAMERA))
                .withFriendlyName(rootDevice.getDevice().getFriendlyName())
                .withVendor("Meldavik")
                .withModelNumber(model)
                .withSerialNumber(rootDevice.getDevice().getSerialNumber().orElse("Unknown"))
                .withMacAddress(rootDevice.getDevice().getMacAddress().orElse("02:00:00:00:00:00"))
                .build();

        // Marked online as soon as the description has been parsed, before any of the service
        // calls below are made.
        this.isOnline = true;

        // Both SOAP clients are located by searching the whole description tree for their service
        // namespace. The configuration client, and the software-update client inside the
        // FirmwareClient, are null when the service is absent.
        this.meldavikConfigurationClient = getMeldavikConfigurationClient(rootDevice, ipAddress, port);
        this.softwareUpdateClient = FirmwareClient.newBuilder()
                .withSoftwareUpdateClient(getMeldavikSoftwareUpdate(rootDevice, ipAddress, port))
                .withHandlerURI(firmwareHandlerURI)
                .build();

        // create the ONVIF service before the auth helper, which is given the ONVIF service.
        try {
            final URI endpoint = URI.create(OnvifHandshakeHelper.getEndpointOrDefault(ipAddress));
            onvifDeviceService = Optional.of(new OnvifService(jaxRsClient, endpoint, credentials, new AtomicInteger()));
            // The device clock offset is measured once here and stored in the service's
            // AtomicInteger. Edge storage is later given getDeviceTimeOffset() of this same
            // service, and refresh() updates it with set() rather than replacing it.
            final int timeOffset = OnvifHandshakeHelper.calculateDeviceTimeOffset(onvifDeviceService.get());
            onvifDeviceService.get().getDeviceTimeOffset().set(timeOffset);

            onvifDeviceClient = Optional.of(new OnvifDeviceManagementClient(onvifDeviceService.get(), meldavikDriverConfig.getConfigRequestTimeOutMs(), jaxRsClient));
            if (onvifDeviceClient.isPresent() && onvifDeviceService.isPresent()) {
                onvifDeviceClient.get().init();
            }
        } catch (Exception e) {
            LOG.debug("Failed to initialise ONVIF service:", e);
            Exception exception = ExceptionUtil.toProperException(e);
            // on an authorization failure the ONVIF service is kept instead of assuming no ONVIF support
            if (!(exception instanceof UnAuthorizedException)) {
                // For any other failure both optionals are emptied, which disables edge storage
                // and all ONVIF-backed management methods until the next full init.
                onvifDeviceService = Optional.empty();
                onvifDeviceClient = Optional.empty();
            }
        }

        authHelper = new MeldavikAuthHelper(ipAddress, port, jaxRsClient, softwareUpdateClient, onvifDeviceService);
        // The auth status is read from the root node here, and again on every successful refresh
        // of an initialized unit.
        authHelper.updateAuthenticationStatus(rootDevice.getDevice());

        // The firmware version comes from a live GetModules call. A failure of that call
        // propagates out of init; 'unknown' is used only when no software-update service is
        // listed.
        deviceInformation = deviceInformation.copyBuilder()
                .withFirmwareVersion(getVersion(rootDevice.getDevice(), ipAddress, port))
                .build();

        // this must be done after the auth check, since the cameras are told the Meldavik API auth status.
        devices = getCameraDevices(rootDevice, port, topDeviceModel);
        devices.forEach(cam -> cam.updateMeldavikApiOpenAuth(authHelper.isMeldavikApiOpenAuth()));

        alarmArrayDevices = getAlarmArrayDevices(rootDevice, port);
        relayArrayDevices = getRelayArrayDevices(rootDevice, port);
        // isInitialized is set before edge storage is attempted, since edge-storage failures are
        // only logged and do not fail initialization.
        isInitialized = true;

        initEdgeStorage();
    }

    /**
     * Configured model keys are regular expressions matched against the whole model string with
     * String.matches, and the first matching key the key set yields wins. For example, key 'ABC.*'
     * matches model 'ABC123' while key 'ABC' does not. Without any match, default quirks from an
     * empty builder are used.
     */
    static MeldavikModelQuirks getQuirksForModel(final String model, final MeldavikDriverConfig meldavikDriverConfig) {
        Optional<String> key = meldavikDriverConfig.getModels().keySet().stream()
                .filter(model::matches)
                .findFirst();

        return key.map(meldavikDriverConfig.getModels()::get)
                .orElse(MeldavikModelQuirks.builder().build());
    }

    /**
     * Edge storage is created only when an ONVIF service exists and its capabilities report
     * recording support. Any exception leaves edgeStorage unassigned, so getEdgeStorage then
     * returns empty.
     */
    private void initEdgeStorage() {
        if (onvifDeviceService.isPresent()) {

            try {
                OnvifCapabilities capabilities = OnvifCapabilities.getCapabilities(onvifDeviceService.get());
                if (capabilities.supportsRecording()) {
                    this.edgeStorage =
                            new OnvifProfileG(capabilities, new DriverContext(ipAddress, credentials, null, null, env),
                                    onvifDeviceService.get().getDeviceTimeOffset(),
                                    jaxRsClient);
                }

            } catch (Exception ex) {
                LOG.debug("Probably doesn't support edge storage!", ex);
            }
        }
    }

    @Override
    public Optional<EdgeStorage> getEdgeStorage() {
        return Optional.ofNullable(edgeStorage);
    }

    /**
     * Builds one camera object per camera node in the tree, each sharing the driver's ONVIF
     * service, quirks, credentials and current transport preference.
     */
    protected ImmutableList<MeldavikCameraDevice> getCameraDevices(final DdfRootDevice rootDevice,
                                                                final int port,
                                                                final String topDeviceModel) {
        final ImmutableList<DdfDevice> cameraDevices = getDdfDevices(rootDevice, CAMERA_DEVICE_TYPE);
        final ImmutableList.Builder<MeldavikCameraDevice> listBuilder = ImmutableList.builder();

        for (DdfDevice cameraDevice : cameraDevices) {
            listBuilder.add(
                    new MeldavikCameraDevice(meldavikDriverConfig, env, ipAddress, port, cameraDevice,
                            transportPreference, topDeviceModel, credentials,
                            jaxRsClient, onvifDeviceService, quirks)
            );
        }

        return listBuilder.build();
    }


    /**
     * Every alarm array receives the device id derived in init, so this must run after
     * getDeviceIdFromDdf.
     */
    protected ImmutableList<MeldavikAlarmArray> getAlarmArrayDevices(final DdfRootDevice rootDevice, int port) {
        final ImmutableList<DdfDevice> arrayDevices = getDdfDevices(rootDevice, ALARM_ARRAY_TYPE);
        final ImmutableList.Builder<MeldavikAlarmArray> listBuilder = ImmutableList.builder();

        for (DdfDevice arrayDevice : arrayDevices) {
            listBuilder.add(
                    new MeldavikAlarmArray(meldavikDriverConfig, ipAddress, port, deviceId, credentials, arrayDevice,
                            jaxRsClient)
            );
        }

        return listBuilder.build();
    }

    /**
     * Builds one relay array per relay-array node; unlike alarm arrays, relay arrays are not given
     * the device id.
     */
    protected ImmutableList<MeldavikRelayArray> getRelayArrayDevices(final DdfRootDevice rootDevice, int port) {
        final ImmutableList<DdfDevice> arrayDevices = getDdfDevices(rootDevice, RELAY_ARRAY_TYPE);
        final ImmutableList.Builder<MeldavikRelayArray> listBuilder = ImmutableList.builder();

        for (DdfDevice arrayDevice : arrayDevices) {
            listBuilder.add(
                    new MeldavikRelayArray(meldavikDriverConfig, ipAddress, port,  credentials, arrayDevice,
                            jaxRsClient)
            );
        }

        return listBuilder.build();
    }

    private SoapService getMeldavikConfigurationClient(final DdfRootDevice rootDevice, final InetAddress ipAddress,
                                                    final int port) {
        final String controlUrl =
                findControlUrlForService(rootDevice.getDevice(), MeldavikConfiguration.SERVICE.getNamespaceURI());
        try {
            if (controlUrl == null) {
                return null;
            }
            final URI uri = new URI(String.format("http://%s:%d%s", ipAddress.getHostAddress(), port, controlUrl));
            return new SoapService(jaxRsClient, uri, credentials);
        } catch (URISyntaxException e) {
            LOG.debug("Caught exception: ", e);
        }
        return null;
    }

    /**
     * Builds a one-off SOAP client for the software-update service and asks for the module
     * catalog's package version; 'unknown' is returned only when that service is not listed.
     */
    private String getVersion(final DdfDevice rootDevice, final InetAddress ipAddress, final int port) {
        String controlUrl = findControlUrlForService(rootDevice, SoftwareUpdate.SERVICE.getNamespaceURI());
        if (controlUrl != null) {
            final String uri = String.format("http://%s:%d%s", ipAddress.getHostAddress(), port, controlUrl);
            final SoapService swUpdate = new SoapService(jaxRsClient, URI.create(uri), credentials);
            return swUpdate.execute(new GetModules(), GetModulesResponse.class)
                    .getModuleCatalog()
                    .getPackageVersion();
        }
        return "unknown";
    }

    /**
     * Depth-first search: the node's own services are checked before any sub-device, and the first
     * exact serviceType match wins. Returns null when nothing in the subtree matches. A null
     * device fails checkState with IllegalStateException.
     */
    static String findControlUrlForService(final DdfDevice device, final String serviceType) {
        final String urlNotFound = null;
        Preconditions.checkState(device != null, "Device must not be null here");
        if (device.getServiceList() != null) {
            for (final DdfService service : device.getServiceList()) {
                if (service.getServiceType().equals(serviceType)) {
                    return service.getControlURL();
                }
            }
        }

        if (device.getDeviceList() != null) {
            for (final DdfDevice subDevice : device.getDeviceList()) {
                String url = findControlUrlForService(subDevice, serviceType);
                if (url != null) {
                    return url;
                }
            }
        }
        return urlNotFound;
    }

    /**
     * Collects matching nodes at any depth below the root node. The root node itself is never
     * tested, and a matching node's children are not searched. For root, encoder and camera nested
     * in that order, the encoder does not match, is recursed into, and yields the camera.
     */
    protected ImmutableList<DdfDevice> getDdfDevices(DdfRootDevice rootDevice, final String deviceType) {
        Preconditions.checkNotNull(rootDevice);
        final ImmutableList.Builder<DdfDevice> listBuilder = ImmutableList.builder();
        final DdfDevice basicDevice = rootDevice.getDevice();
        if (basicDevice != null) {
            getDdfDevices(listBuilder, basicDevice, deviceType);
        }
        return listBuilder.build();
    }

    private void getDdfDevices(ImmutableList.Builder<DdfDevice> listBuilder,
                               DdfDevice parentDevice, final String deviceType) {
        if (parentDevice.getDeviceList() == null) {
            return;
        }
        for (DdfDevice device : parentDevice.getDeviceList()) {
            if (device.getDeviceType().equals(deviceType)) {
                listBuilder.add(device);
            } else {
                getDdfDevices(listBuilder, device, deviceType);
            }
        }
    }


    /**
     * Reconciles held subscriptions with the description. Subscriptions in the tree but not yet
     * held are added, held ones that disappeared are cancelled, and unchanged ones are kept, as
     * decided by GenaSubscription equality.
     */
    protected synchronized void subscribeToEvents(final DdfDevice rootDevice) {
        final ImmutableSet.Builder<GenaSubscription> subscriptionUrlBuilder = ImmutableSet.builder();


        getEventSubscriptionUrls(rootDevice, subscriptionUrlBuilder);
        final ImmutableSet<GenaSubscription> subscriptions = subscriptionUrlBuilder.build();

        for (GenaSubscription subscription : Sets.difference(subscriptions, genaSubscriptions.keySet())) {
            try {
                LOG.debug("Subscribing to {}", subscription);
                // A failed subscribe leaves nothing in the map, so the next reconcile treats that
                // subscription as new and tries again.
                final String subscriptionId = genaSubscriber.subscribe(subscription, this);
                genaSubscriptions.put(subscription, subscriptionId);
            } catch (Exception ex) {
                // a failed subscription is logged and skipped
                LOG.warn("This happened:", ex);
            }
        }

        for (GenaSubscription subscription : Sets.difference(genaSubscriptions.keySet(), subscriptions)) {
            LOG.debug("Unsubscribing from {}", subscription);
            // remove returns the stored subscriber id, which is the value unsubscribe takes.
            genaSubscriber.unsubscribe(genaSubscriptions.remove(subscription));
        }
    }

    /**
     * Starts from the top node's UDN and scans the children in order. The first encoder ends the
     * scan with its single camera's UDN or else its own, and the first camera ends the scan with
     * that camera's UDN.
     */
    protected String getDeviceIdFromDdf(final DdfDevice parentDevice) {

        // Get the UDN from the top level node
        String ddfDeviceId = parentDevice.getUdn();

        if (parentDevice.getDeviceList() == null) {
            return ddfDeviceId;
        }
        for (DdfDevice ddfDevice : parentDevice.getDeviceList()) {
            final String deviceType = ddfDevice.getDeviceType();
            if (deviceType.equals(MeldavikDeviceDriver.ENCODER_DEVICE_TYPE)) {
                // Use the camera's ID if the encoder has exactly one camera sub-device,
                // otherwise the encoder's own ID
                final List<DdfDevice> cameraDeviceList =
                        ddfDevice.getDeviceList().stream()
                                .filter(p -> p.getDeviceType().equals(MeldavikDeviceDriver.CAMERA_DEVICE_TYPE))
                                .collect(Collectors.toList());
                if (cameraDeviceList.size() == 1) {
                    ddfDeviceId = cameraDeviceList.get(0).getUdn();
                } else {
                    ddfDeviceId = ddfDevice.getUdn();
                }
                break;
            } else if (deviceType.equals(MeldavikDeviceDriver.CAMERA_DEVICE_TYPE)) {
                // The first camera segment contains the ID we want
                ddfDeviceId = ddfDevice.getUdn();
                break;
            } else {
                // A child of any other type replaces the id with the result of searching its own
                // subtree, which is that child's UDN when nothing is found below it. The loop then
                // continues to later siblings.
                ddfDeviceId = getDeviceIdFromDdf(ddfDevice);
            }
        }

        return ddfDeviceId;
    }

    /**
     * Returns ENCODER if an encoder node appears anywhere below the given node, otherwise the
     * passed default. Once ENCODER is reached, recursion passes it down and gets it back
     * unchanged, so later siblings cannot reset it.
     */
    private DeviceTypeEnum getDeviceType(final DdfDevice parentDevice, DeviceTypeEnum defaultType) {
        if (parentDevice.getDeviceList() == null) {
            return defaultType;
        }
        for (DdfDevice ddfDevice : parentDevice.getDeviceList()) {
            if (ddfDevice.getDeviceType().equals(MeldavikDeviceDriver.ENCODER_DEVICE_TYPE)) {
                defaultType = DeviceTypeEnum.ENCODER;
            } else {
                defaultType = getDeviceType(ddfDevice, defaultType);
            }
        }
        return defaultType;
    }

    /**
     * Walks the whole tree and adds one subscription for each service of the four listed types,
     * using the owning node's UDN as event source and the driver's device id. Other service types
     * are logged and skipped, and equal subscriptions collapse in the ImmutableSet builder.
     */
    protected void getEventSubscriptionUrls(final DdfDevice parentDevice,
                                            final ImmutableSet.Builder<GenaSubscription> subscriptions) {
        if (parentDevice.getServiceList() != null) {
            for (DdfService ddfService : parentDevice.getServiceList()) {
                switch (ddfService.getServiceType()) {
                    case "urn:schemas-meldavik-com:service:AlarmArrayConfiguration:1":
                    case "urn:schemas-meldavik-com:service:MotionDetection:1":
                    case "urn:schemas-meldavik-com:service:DiagnosticReporting:1":
                    case "urn:schemas-meldavik-com:service:VideoAnalytics:2":
                        final URI subscriptionUrl = getSubscriptionUrlFromPath(ddfService.getEventSubURL());

                        // Computed from the model set in init, so the flag changes only when init
                        // runs again.
                        final boolean useAlarmIndexHack = model.toLowerCase().contains("net55");

                        GenaSubscription.Builder sub = GenaSubscription.builder()
                                .deviceId(deviceId)
                                .eventSourceId(parentDevice.getUdn())
                                .useAlarmIndexHack(useAlarmIndexHack)
                                .subscriptionUri(subscriptionUrl);

                        subscriptions.add(sub.build());
                        break;
                    default:
                        LOG.debug("Discarding events from event service type: {}", ddfService.getServiceType());
                }
            }

        }
        if (parentDevice.getDeviceList() != null) {
            for (DdfDevice ddfDevice : parentDevice.getDeviceList()) {

                getEventSubscriptionUrls(ddfDevice, subscriptions);

            }
        }
    }


    protected URI getSubscriptionUrlFromPath(String path) {
        return URI.create(String.format("http://%s:%d%s", ipAddress.getHostAddress(), port, path));
    }

    @Override
    public synchronized void newEvent(final Event e) {
        Event o = e;
        // For multi-channel encoders, we have to pick out the correct channel for events
        if (o instanceof VideoLossEvent) {
            LOG.info("Got video loss event {}", o);
            // A unit with one camera maps every video-loss event to index 0. With several cameras,
            // the source id is parsed as a zero-based index, so source '1' on a two-camera encoder
            // maps to the second camera.
            int cameraIdx = 0;

            if (devices.size() > 1) {
                try {
                    cameraIdx = Integer.parseInt(o.getSourceId());
                } catch (RuntimeException ex) {
                    // An unparsable id leaves the index at 0, so the event is then attributed to
                    // the first camera.
                    LOG.warn("Unexpected channel id -- not an integer: {}", o.getSourceId());
                }
            }

            // An index outside the list, or any index when there are no cameras, leaves the event
            // unchanged, and it is still forwarded.
            if (cameraIdx < 0 || cameraIdx >= devices.size()) {
                LOG.warn("Video Loss event that we failed to map to a camera: {}", o.getSourceId());
            } else {
                o = VideoLossEvent.builder((VideoLossEvent) o).sourceId(devices.get(cameraIdx).getId()).build();
            }
        }


        // Events are dropped when no receiver is registered.
        if (eventReceiver.isPresent()) {
            eventReceiver.get().newEvent(o);
        }
    }


    public URI getDdfURI() {
        return ddfURI;
    }

    @Override
    public void close() {
        // Cancels every GENA subscription and then stops each camera, with each step run through
        // the Suppressor chain.
        Suppressor.start()
                .doSuppressed(this::unsubscribeFromEvents)
                .doSuppressedForEach(devices, p -> p.stop())
                .finish();
    }

    @Override
    public synchronized void refresh() throws DriverException {
        try {
            // Only an offline unit is rediscovered over SSDP, which can move the description URI
            // and the port. When nothing answers or SSDP fails, the previous URI is reused.
            if (!isOnline) {
                try (SsdpClient client = new SsdpClient()) {
                    Optional<URI> ddfLocationOpt = client.getDdfLocation(ipAddress, meldavikDriverConfig.getTimeoutSeconds());
                    if (ddfLocationOpt.isPresent()) {
                        this.ddfURI = ddfLocationOpt.get();
                        this.port = UriUtil.getPortOrDefault(ddfURI);
                    }
                } catch (IOException ex) {
                    LOG.warn("Exception while attempting to re-discover entry point for {}", ipAddress, ex);
                }
            }

            LOG.debug("Refreshing with ddf location {}", ddfURI);

            try (final UPnPDeviceDescriptionClient client = new UPnPDeviceDescriptionClient(ddfURI, jaxRsClient)) {
                final DdfRootDevice rootDevice = client.getDeviceDescription();
                if (!isInitialized) {
                    // fully re-init if not initialized
                    Suppressor.start()
                            .doSuppressedForEach(devices, p -> p.stop())
                            .suppress(LOG::warn);
                    // A full init rebuilds the children but keeps the existing GENA subscriptions,
                    // which are reconciled just below.
                    init(rootDevice);
                } else {
                    // otherwise, only refresh the camera driver objects.
                    final Map<String, DdfDevice> idToDevice =
                            getDdfDevices(rootDevice, CAMERA_DEVICE_TYPE).stream().collect(Collectors.toMap(d -> d.getUdn(), Function.identity()));
                    devices.forEach(d -> d.refresh(idToDevice.get(d.getId()), port));

                    // re-check the auth status and the ONVIF device time offset.
                    authHelper.updateAuthenticationStatus(rootDevice.getDevice());
                    devices.forEach(d -> d.updateMeldavikApiOpenAuth(authHelper.isMeldavikApiOpenAuth()));
                    onvifDeviceService.ifPresent(ods -> ods.getDeviceTimeOffset().set(OnvifHandshakeHelper.calculateDeviceTimeOffset(ods)));
                }
                // Subscriptions are reconciled on every successful refresh while a receiver is
                // registered, which restores them after the failure path below has cleared them.
                if (eventReceiver.isPresent()) {
                    subscribeToEvents(rootDevice.getDevice());
                }


                // Reached only after the whole refresh succeeded, so this ends any failure streak.
                isOnline = true;
                refreshFailureCount = 0;
            }
        } catch (Exception e) {
            Exception properException = ExceptionUtil.toProperException(e);
            // Authorization failures are rethrown and never count toward taking the unit offline.
            Throwables.throwIfInstanceOf(properException, UnAuthorizedException.class);

            LOG.debug("Exception while refreshing, device offline, reason: {}", properException.getMessage());

            // Failures one and two only increment the counter. The third makes it 3, which is
            // greater than 2, so the unit is marked offline and uninitialized and the counter is
            // reset. The next refresh then rediscovers over SSDP and runs a full init.
            if (++refreshFailureCount > 2) {
                isOnline = false;
                isInitialized = false;
                refreshFailureCount = 0;
                unsubscribeFromEvents(); // re-subscribed by a later successful refresh
            }
        }
    }

    @Override
    public void updateOnlineStatus() throws DriverException {
        // Seconds are converted to milliseconds, e.g. 5 s becomes 5000. The reachability check
        // runs outside the lock so the driver monitor is not held for the timeout, and only the
        // assignment is synchronized.
        final int timeoutMillis = meldavikDriverConfig.getTimeoutSeconds() * 1000;
        final boolean updatedIsOnline = OnlineCheckUtil.isOnline(this, ipAddress, timeoutMillis);
        synchronized (this) {
            isOnline = updatedIsOnline;
        }
    }

    public boolean isAuthenticated() {
        // False before init has created the auth helper.
        return authHelper != null && authHelper.isAuthorized();
    }

    public synchronized void subscribeForEvents(final EventReceiver receiver)
            throws EventSubscriptionException {
        // A null receiver is stored as empty; subscriptions are still reconciled, but newEvent
        // then drops events. The description is read from ddfURI, which init() or an SSDP
        // rediscovery in refresh() sets.
        eventReceiver = Optional.ofNullable(receiver);
        subscribeToEvents(MeldavikDriverFactory.getDdf(ddfURI, jaxRsClient).getDevice());
    }

    public synchronized void unsubscribeFromEvents() {
        // Clearing the map means the next reconcile sees every subscription as new and subscribes
        // to all of them again.
        for (String subscriptionId : genaSubscriptions.values()) {
            genaSubscriber.unsubscribe(subscriptionId);
        }
        genaSubscriptions.clear();
    }

    public ImmutableList<AudioInputDevice> getAudioInputDevices() {
        // Each camera contributes a stream of attached audio inputs, and the streams are flattened
        // into one immutable list.
        return getCameraDevices()
                .stream()
                .flatMap(MeldavikCameraDevice::getAttachedAudio)
                .collect(ImmutableListCollector.create());
    }


    public void updateUsers(final List<User> user) {
        // Every user-management method requires the ONVIF management client and throws
        // UnsupportedOperationException when it is absent.
        final OnvifDeviceManagementClient systemClient =
                onvifDeviceClient.orElseThrow(MeldavikDeviceDriver::unsupportedOperationExceptionSupplier);
        systemClient.setUser(user);
    }

    public void createUsers(final List<User> user) {
        final OnvifDeviceManagementClient systemClient =
                onvifDeviceClient.orElseThrow(MeldavikDeviceDriver::unsupportedOperationExceptionSupplier);
        systemClient.createUsers(user);

    }

    public void deleteUsers(final List<String> userName) {
        final OnvifDeviceManagementClient systemClient =
                onvifDeviceClient.orElseThrow(MeldavikDeviceDriver::unsupportedOperationExceptionSupplier);
        systemClient.deleteUser(userName);
    }

    public List<User> getUsers() {
        final OnvifDeviceManagementClient systemClient =
                onvifDeviceClient.orElseThrow(MeldavikDeviceDriver::unsupportedOperationExceptionSupplier);

        return systemClient.getUsers();
    }


    public Optional<NtpInformation> getNTPSettings() {
        final OnvifDeviceManagementClient systemClient =
                onvifDeviceClient.orElseThrow(MeldavikDeviceDriver::unsupportedOperationExceptionSupplier);
        Optional<NtpInformation> result = systemClient.getNTPSettings();
        // If the device reports 'ntp' rather than a hostname or IP as its NTP server,
        // read the configured address from the Meldavik configuration service instead
        if (result.isPresent()) {
            NtpInformation ntpInformation = result.get();
            // Only static mode with exactly one server entry equal to 'ntp' triggers the
            // configuration lookup. If that lookup yields no address, the original reply is
            // returned unchanged.
            if ((!ntpInformation.isFromDHCP())
                    && (ntpInformation.getNtpServerList().size() == 1)
                    && ntpInformation.getNtpServerList().get(0).equals("ntp")) {
                final GetConfigurationResponse resp =
                        meldavikConfigurationClient.execute(new GetConfiguration(), GetConfigurationResponse.class);
                if (resp != null && resp.getMeldavikConfig() != null
                        && resp.getMeldavikConfig().getNtpAddress() != null) {
                    List<String> ntpServers = new ArrayList<>();
                    ntpServers.add(resp.getMeldavikConfig().getNtpAddress());
                    // The DHCP flag is copied from the original reply, and the server list holds
                    // only the configured address.
                    result = Optional.of(new NtpInformation(ntpInformation.isFromDHCP(), ntpServers));
                }
            } else if ((ntpInformation.isFromDHCP())
                    && (ntpInformation.getNtpServerList().size() == 1)
                    && ntpInformation.getNtpServerList().get(0).equals("dhcp")) {
                // 'dhcp' reported as the NTP server in DHCP mode is not a real server, so report none.
                result = Optional.of(new NtpInformation(ntpInformation.isFromDHCP(), new ArrayList<>()));
            }
        }
        return result;
    }

    public void setNTPSettings(final NtpInformation information) {
        final OnvifDeviceManagementClient systemClient =
                onvifDeviceClient.orElseThrow(MeldavikDeviceDriver::unsupportedOperationExceptionSupplier);
        systemClient.setNTPSettings(information);

    }

    public SystemDateTime getSystemDateTime() {
        final OnvifDeviceManagementClient systemClient =
                onvifDeviceClient.orElseThrow(MeldavikDeviceDriver::unsupportedOperationExceptionSupplier);
        return systemClient.getSystemDateTime();
    }

    public void setSystemDateTime(final DateTimeSource timeSource,
                                  final boolean enableDst,
                                  final Optional<LocalDateTime> currentUtcTime,
                                  final Optional<String> timeZoneName) {
        final OnvifDeviceManagementClient systemClient =
                onvifDeviceClient.orElseThrow(MeldavikDeviceDriver::unsupportedOperationExceptionSupplier);
        systemClient.setSystemDateTime(timeSource, enableDst, currentUtcTime, timeZoneName);
    }

    public boolean upgradeSystemFirmware(File firmware) {
        // Delegates to the FirmwareClient built in init, which pairs the software-update SOAP
        // client with the handler URI given to the constructor.
        return softwareUpdateClient.updateFirmware(firmware);
    }

    public void reboot() {
        // Needs both the device information and the configuration service set up by init; the
        // Restart request carries the model number recorded there.
        final DeviceInformation deviceInfo = getDeviceInformation();

        if (deviceInfo == null || meldavikConfigurationClient == null) {
            throw new UnsupportedOperationException("Insufficient device information");
        }

        final Restart restartRequest = new Restart();
        restartRequest.setModelName(deviceInfo.getModelNumber());
        meldavikConfigurationClient.execute(restartRequest, RestartResponse.class);
    }

    private SoapService getMeldavikSoftwareUpdate(final DdfRootDevice rootDevice, final InetAddress ipAddress,
                                               final int port) {
        final String controlUrl =
                findControlUrlForService(rootDevice.getDevice(), SoftwareUpdate.SERVICE.getNamespaceURI());

        if (controlUrl != null) {
            final URI uri = URI.create(String.format("http://%s:%d%s", ipAddress.getHostAddress(), port, controlUrl));
            return new SoapService(jaxRsClient, uri, credentials);
        }
        return null;
    }

    @Override
    public FileAttachment getDeviceBackup() {
        final OnvifDeviceManagementClient systemClient =
                onvifDeviceClient.orElseThrow(MeldavikDeviceDriver::unsupportedOperationExceptionSupplier);
        return systemClient.getDeviceBackup();
    }

    @Override
    public boolean isBackupSupported() {
        // Reports false instead of throwing when there is no ONVIF client, unlike getDeviceBackup
        // and restore.
        if (onvifDeviceClient.isPresent()) {
            return onvifDeviceClient.get().isBackupSupported();
        } else {
            return false;
        }
    }

    @Override
    public boolean restore(byte[] contents) {
        final OnvifDeviceManagementClient systemClient =
                onvifDeviceClient.orElseThrow(MeldavikDeviceDriver::unsupportedOperationExceptionSupplier);
        return systemClient.restore(contents);
    }

    private static UnsupportedOperationException unsupportedOperationExceptionSupplier() {
        return new UnsupportedOperationException("Driver does not support this operatation ");
    }

    /**
     * Get the last known credentials for this device.
     *
     * @return An Optional containing credentials if available.
     */
    public Optional<Credentials> getCredentials() {
        return credentials;
    }

    @Override
    public Optional<Credentials> getDefaultCredentials() {
        // Returns a new, fixed default credential pair on every call, independent of the
        // credentials given to the constructor.
        return Optional.of(new Credentials("admin", "admin"));
    }

    public InetAddress getIpAddress() {
        return ipAddress;
    }

}
