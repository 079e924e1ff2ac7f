/*
 * Provides a device driver for cameras that speak Hikvision's HTTP API, with optional ONVIF
 * recording access. Construction only stores its inputs; initialize creates the HikvisionClient,
 * reads device information, rejects devices with more than one video input, and builds one
 * HikvisionCameraDevice per input from the streaming and PTZ channel lists. It then tries to set
 * up ONVIF device services and, if the device reports recording support, ONVIF Profile G edge
 * storage. Anything ONVIF-related failing leaves the driver working without it. Events and relay
 * control throw UnsupportedOperationException, and alarm inputs, relays and audio inputs are
 * reported as empty.
 */
package com.meldavik.camera.driver.hikvision;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.AlarmInput;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.EdgeStorage;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.RelayOutput;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.NoSuchRelayException;
import com.meldavik.camera.driver.core.BaseDeviceDriver;
import com.meldavik.camera.driver.hikvision.ptz.PTZChannels;
import com.meldavik.camera.driver.hikvision.streaming.StreamingChannels;
import com.meldavik.camera.driver.hikvision.streaming.VideoInputChannel;
import com.meldavik.camera.driver.hikvision.streaming.VideoInputChannels;
import com.meldavik.camera.onvif.profileg.OnvifProfileG;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.camera.onvif.soap.OnvifDeviceManagementClient;
import com.meldavik.camera.onvif.soap.OnvifHandshakeHelper;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfRootDevice;

import java.net.InetAddress;
import java.net.URI;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Driver that supports Hikvisions open API.
 */
public class HikvisionDeviceDriver extends BaseDeviceDriver {

    /**
     * Reported by getDriverVersion and copied into the factory's driver description.
     */
    static final int VERSION = 2;

    /**
     * Fixed driver identity; the factory's canCreateDriver accepts only this id.
     */
    static final UUID ID = UUID.fromString("272a6247-0818-4a07-b64b-20223db39739");

    static final String FRIENDLY_NAME = "Hikvision";

    private static final Logger LOG = LoggerFactory.getLogger(HikvisionDeviceDriver.class);

    /**
     * Placeholder for device information fields not yet known when the driver is built from
     * discovery data.
     */
    private static final String UNKNONW_INFO = "Unknown";

    /**
     * Assigned only in initialize, so doRefresh and the camera devices depend on initialize having
     * run first.
     */
    private HikvisionClient client;
    /**
     * Empty until initialize builds it; holds at most one camera because multi-channel devices are
     * rejected.
     */
    private ImmutableList<CameraDevice> cameras;

    /**
     * Stays empty unless the ONVIF service was set up and reports recording support.
     */
    private Optional<EdgeStorage> edgeStorage = Optional.empty();
    /**
     * Reset to empty together with onvifDeviceClient whenever any ONVIF setup step throws.
     */
    private Optional<OnvifService> onvifDeviceService = Optional.empty();
    private Optional<OnvifDeviceManagementClient> onvifDeviceClient = Optional.empty();

    private HikvisionDriverConfig hikvisionDriverConfig;
    private Client jaxRsClient;

    /**
     * Constructor.
     *
     * @param devicetHost           host of the device
     * @param credentials           credentials
     * @param jaxRsClient           client used for HTTP requests
     * @param hikvisionDriverConfig driver configuration
     */
    public HikvisionDeviceDriver(InetAddress devicetHost, Optional<Credentials> credentials, Client jaxRsClient, HikvisionDriverConfig hikvisionDriverConfig) {
        // Address-only constructor: the base class gets no pre-filled device information.
        super(devicetHost, credentials);
        this.hikvisionDriverConfig = hikvisionDriverConfig;
        this.cameras = ImmutableList.of();
        this.jaxRsClient = jaxRsClient;
    }

    public HikvisionDeviceDriver(final DdfRootDevice ddf, final InetAddress deviceHost,
                                 final Optional<Credentials> credentials, Client jaxRsClient, HikvisionDriverConfig hikvisionDriverConfig) {
        // Pre-fills device information from the UPnP description, with model and serial when it
        // has them and "Unknown" otherwise; ddf itself must not be null since getDevice is called
        // on it directly.
        super(deviceHost, credentials, DeviceInformation.builder()
                                                        .withDeviceType(DeviceTypeEnum.UNKNOWN)
                                                        .withFirmwareVersion(UNKNONW_INFO)
                                                        .withId(UNKNONW_INFO)
                                                        .withMacAddress(UNKNONW_INFO)
                                                        .withModelNumber(ddf.getDevice().getModelNumber().orElse(UNKNONW_INFO))
                                                        .withSerialNumber(ddf.getDevice().getSerialNumber().orElse(UNKNONW_INFO))
                                                        .withVendor("Hikvision").build());
        this.hikvisionDriverConfig = hikvisionDriverConfig;
        this.cameras = ImmutableList.of();
        this.jaxRsClient = jaxRsClient;
    }

    @Override
    public void subscribeForEvents(EventReceiver eventReceiver) {
        // Event subscription is not offered; callers always get UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public void unsubscribeFromEvents() {
        throw new UnsupportedOperationException();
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
    public ImmutableList<? extends CameraDevice> getCameraDevices() {
        // Empty until initialize has completed.
        return this.cameras;
    }

    @Override
    public ImmutableList<AudioInputDevice> getAudioInputDevices() {
        return ImmutableList.of();
    }

    /**
     * Nothing is released here; the shared HTTP client belongs to the factory, which closes it in
     * stop.
     */
    @Override
    public void shutdown() {

    }

    @Override
    public Optional<EdgeStorage> getEdgeStorage() {
        return this.edgeStorage;
    }

    @Override
    protected DeviceInformation initialize() throws DriverException {
        // All initialization logic should happen here.

        this.client = new HikvisionClient(getContext().getIpAddress(), getContext().getCredentials(), jaxRsClient);
        ImmutableList.Builder<CameraDevice> builder = ImmutableList.builder();

        // Queries the device through the client created just above; a failure here aborts
        // initialization before any channel is read.
        DeviceInformation info = doRefresh();

        VideoInputChannels videoInputChannels = client.getVideoInputChannels();
        // More than one input throws DeviceNotSupportedException; zero inputs pass and leave the
        // camera list empty.
        if (videoInputChannels.getChannels().size() > 1) {
            throw new DeviceNotSupportedException("The driver only support single channel devices.");
        }
        // Streaming and PTZ channel lists are fetched once and shared by every camera device built
        // below.
        StreamingChannels channels = client.getStreamingChannels();
        PTZChannels ptzChannels = client.getPTZChannels();
        for (VideoInputChannel videoInputChannel : videoInputChannels.getChannels()) {
            // Each camera shares the client and context and is told apart only by its video input
            // id.
            builder.add(new HikvisionCameraDevice(client, getContext(), channels, ptzChannels, videoInputChannel.getId()));
        }
        // The field is replaced only after every channel was built, so a failure above leaves it
        // empty.
        this.cameras = builder.build();

        // ONVIF services are optional; without them there is no edge storage
        try {
            // The ONVIF device endpoint is derived from the device address by the helper, falling
            // back to its default.
            URI endpoint = URI.create(OnvifHandshakeHelper.getEndpointOrDefault(getContext().getIpAddress()));
            // The new AtomicInteger holds the device time offset; the same instance is later
            // passed to OnvifProfileG, so both see one offset.
            onvifDeviceService = Optional.of(new OnvifService(client.getClient(), endpoint, getContext().getCredentials(), new AtomicInteger()));

            // The offset is computed and stored before the management client is built, so its
            // requests use it.
            int timeOffset = OnvifHandshakeHelper.calculateDeviceTimeOffset(onvifDeviceService.get());
            onvifDeviceService.get().getDeviceTimeOffset().set(timeOffset);
            // Uses the configured request timeout, 3000 ms unless configured otherwise.
            onvifDeviceClient = Optional.of(new OnvifDeviceManagementClient(onvifDeviceService.get(), hikvisionDriverConfig.getConfigRequestTimeOutMs(), jaxRsClient));

            if (onvifDeviceClient.isPresent() && onvifDeviceService.isPresent()) {
                onvifDeviceClient.get().init();
            }
        } catch (Exception e) {
            // Any exception in the ONVIF steps is swallowed without logging; the driver continues
            // with both ONVIF optionals empty, which also means no edge storage.
            onvifDeviceService = Optional.empty();
            onvifDeviceClient = Optional.empty();
        }

        // Must run after the ONVIF block because it only acts when onvifDeviceService is present.
        initEdgeStorage();

        return info;
    }

    /**
     * Creates Profile G edge storage only when the ONVIF service exists and its capabilities
     * report recording; any failure is logged at debug level and edgeStorage stays empty.
     */
    private void initEdgeStorage() {
        if (this.onvifDeviceService.isPresent()) {
            try {
                OnvifCapabilities capabilities = OnvifCapabilities.getCapabilities(this.onvifDeviceService.get());
                if (capabilities.supportsRecording()) {
                    // Receives the shared time offset reference, so recordings are read with the
                    // offset measured during initialization.
                    this.edgeStorage = Optional.of(new OnvifProfileG(
                            capabilities,
                            getContext(),
                            onvifDeviceService.get().getDeviceTimeOffset(),
                            client.getClient()
                    ));
                }
            } catch (Exception ex) {
                // Probably doesn't support edge storage!
                LOG.debug("Probably doesn't support edge storage!", ex);
            }
        }
    }

    @Override
    protected DeviceInformation doRefresh() {
        DeviceInfo info = client.getDeviceInfo();
        // The serial number serves as both id and serial number; the device type is not set in
        // this mapping.
        return DeviceInformation.builder()
                                .withId(info.getSerialNumber())
                                .withMacAddress(info.getMacAddress())
                                .withFirmwareVersion(info.getFirmwareVersion())
                                .withModelNumber(info.getModel())
                                .withSerialNumber(info.getSerialNumber())
                                .withVendor("Hikvision").build();
    }

    @Override
    public ImmutableList<AlarmInput> getAlarmInputs() {
        // No alarm inputs are exposed.
        return ImmutableList.of();
    }

    @Override
    public ImmutableList<RelayOutput> getRelayOutputs() {
        // No relays are exposed, matching setRelayOutputState below.
        return ImmutableList.of();
    }

    @Override
    public void setRelayOutputState(String relayId, IOState state) throws NoSuchRelayException {
        // Throws UnsupportedOperationException for every relayId instead of NoSuchRelayException.
        throw new UnsupportedOperationException();
    }
}
