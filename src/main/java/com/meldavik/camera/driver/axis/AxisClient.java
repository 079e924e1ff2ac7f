package com.meldavik.camera.driver.axis;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.util.Parameters;
import com.meldavik.camera.driver.util.SnapshotUtil;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.meldavik.camera.driver.util.http.ResponseUtil;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Axis device client.
 *
 * <p> Configurations are retrieved from the device using parameters.
 *
 */
public class AxisClient {

    /**
     * VAPIX version.
     */
    public enum VapixVersion {
        VERSION_1, VERSION_2, VERSION_3, UNKNOWN
    }

    /**
     * PTZDriver status.
     */
    public enum PTZDriverStatus {
        DRIVER_NOT_INSTALLED, DRIVER_INVALID, DRIVER_MALFUNCTION, DRIVER_INSTALLED;

        /**
         * Converts an integer into a PTZDriverStatus.
         *
         * @param index Index to convert
         * @return Status associated with index
         */
        public static PTZDriverStatus fromInteger(int index) {
            // Any value outside 1 to 3, including 0, maps to DRIVER_NOT_INSTALLED.
            switch (index) {
                case 1:
                    return DRIVER_INVALID;
                case 2:
                    return DRIVER_MALFUNCTION;
                case 3:
                    return DRIVER_INSTALLED;
                default:
                    return DRIVER_NOT_INSTALLED;
            }
        }
    }

    /**
     * Channel ids are 1-based, and this is the first one.
     */
    public static final int CAMERA_CHANNEL_INDEX = 1;

    private final static Logger LOG = LoggerFactory.getLogger(AxisClient.class);
    /**
     * The string getters return this when a parameter is absent.
     */
    private final static String DEFAULT_VALUE = "unknown";

    private InetAddress address;
    private Optional<Credentials> credentials = Optional.empty();
    private Client client;
    private VapixParamService paramService;
    private AtomicReference<Parameters> parameters;
    private AtomicReference<Optional<String>> macAddress;

    /**
     * Constructor.
     *
     * @param address Address of the device
     * @param creds   Credentials for the device
     * @param client  HTTP client used to communicate with the device.
     */
    public AxisClient(InetAddress address, Optional<Credentials> creds, Client client) {
        this.address = Preconditions.checkNotNull(address);
        this.credentials = Preconditions.checkNotNull(creds);
        this.parameters = new AtomicReference<>();
        this.macAddress = new AtomicReference<>(Optional.empty());
        this.client = client;
        this.paramService = new VapixParamService(address, creds, client);
        // init() runs last because it uses paramService, which must already be built.
        init();
    }

    public DeviceTypeEnum getDeviceType() {
        // More than one video source classes the device as an encoder. A missing count defaults to
        // 1, which means camera.
        return getNumberOfVideoSources() > 1 ? DeviceTypeEnum.ENCODER : DeviceTypeEnum.CAMERA;
    }

    public InetAddress getAddress() {
        return this.address;
    }

    public Optional<Credentials> getCredentials() {
        return this.credentials;
    }

    public String getModel() {
        return parameters.get().getOrDefault("root.Brand.ProdNbr", DEFAULT_VALUE);
    }

    public String getFirmwareVersion() {
        return parameters.get().getOrDefault("root.Properties.Firmware.Version", DEFAULT_VALUE);
    }

    public String getFriendlyName() {
        return parameters.get().getOrDefault("root.Brand.ProdFullName", DEFAULT_VALUE);
    }

    public Optional<String> getMACAddress() {
        return macAddress.get();
    }

    public String getSerialNumber() {
        return parameters.get().getOrDefault("root.Properties.System.SerialNumber", DEFAULT_VALUE);
    }

    public boolean isRTSPEnabled() {
        // A missing parameter counts as enabled. Any value other than "yes", ignoring case, counts
        // as disabled.
        return parameters.get().getOrDefault("Network.RTSP.Enabled", "yes").equalsIgnoreCase("yes");
    }

    public int getRTSPPort() {
        return parameters.get().getOrDefault("Network.RTSP.Port", Integer.class, 554);
    }

    public VapixVersion getAPIVersion() {
        // A missing version maps to UNKNOWN, as does any value other than "1", "2" or "3".
        switch (parameters.get().get("Properties.API.HTTP.Version").orElse("")) {
            case "1":
                return VapixVersion.VERSION_1;
            case "2":
                return VapixVersion.VERSION_2;
            case "3":
                return VapixVersion.VERSION_3;
            default:
                return VapixVersion.UNKNOWN;
        }
    }

    /**
     * Returns the number of video sources.
     *
     * <p> For cameras, this should be 1. For video encoders, it could be more than one. Defaults
     * to 1 if the device does not report it.
     *
     * @return Number of video sources
     */
    public int getNumberOfVideoSources() {
        return parameters.get().getOrDefault("ImageSource.NbrOfSources", Integer.class, 1);
    }

    /**
     * Tests if a video source is active.
     *
     * <p> If the number of video sources is 1 then this will always return true, otherwise we need to
     * query the device. 'index' is 1 based.
     *
     * @param index Index to test (1 based)
     * @return True if video source index is active, false otherwise.
     */
    public boolean isVideoSourceActive(int index) {

        Preconditions.checkArgument(index >= CAMERA_CHANNEL_INDEX, "Indexes must be >= %d",
                CAMERA_CHANNEL_INDEX);
        int numSources = getNumberOfVideoSources();
        // An index above the source count throws IllegalArgumentException.
        Preconditions.checkArgument(index <= numSources, "Index does not exist");
        // A single-source device is reported active without any HTTP request.
        if (numSources == 1) {
            return true;
        }
        Invocation.Builder invocationBuilder = client
                .target(String.format("http://%s/axis-cgi/videostatus.cgi", address.getHostAddress()))
                .queryParam("status", index).request();
        HttpClientUtil.addAuthentication(invocationBuilder, this.credentials);
        Response response = invocationBuilder.get();
        Parameters params = ResponseUtil.getParams(response);
        // The response is parsed as parameters keyed like "Video 2". The source is active only if
        // its value is "video", ignoring case.
        String key = String.format("Video %d", index);

        return params.get(key).orElse("").equalsIgnoreCase("video");
    }

    public ImmutableList<com.meldavik.camera.driver.api.Resolution> getSupportedResolutions() {
        return parameters.get()
                .getValues("root.Properties.Image.Resolution", ',', com.meldavik.camera.driver.api.Resolution.class);
    }

    /**
     * Returns a list of stream profiles configured for the device.
     *
     * @return List of configured stream profiles
     */
    public ImmutableList<StreamProfile> getStreamProfiles() {
        String keyBaseFmt = "root.StreamProfile.S%d";
        Parameters params = paramService.getParameters(ImmutableList.<String> builder()
                .add("StreamProfile").build());
        Optional<String> name = Optional.empty();
        StreamProfile.Builder builder = StreamProfile.builder();
        ImmutableList.Builder<StreamProfile> profiles = ImmutableList.builder();

        // Profiles are read in order from S0 and the scan stops at the first index with no Name,
        // so a gap ends the list. The builder is cleared and reused for each profile.
        for (int i = 0; (name = params.get(String.format(keyBaseFmt + ".Name", i))).isPresent(); i++) {

            try {
                profiles.add(builder.clear().withName(name.get())
                        .withDescription(params.get(String.format(keyBaseFmt + ".Description", i)).get())
                        .withParameters(params.get(String.format(keyBaseFmt + ".Parameters", i))).build());
            }
            catch (UnsupportedEncodingException e) {
                // A profile that cannot be URL decoded is skipped, but the scan continues with the
                // next index.
                LOG.error("Unable to URL decode StreamProfile 'S{}', skipping", i);
            }
        }

        return profiles.build();
    }

    public int getNumberOfPTZCameras() {
        return parameters.get()
                .getOrDefault("PTZ.NbrOfCameras", Integer.class, 0);
    }

    /**
     * Gets the PTZ driver status for PTZ enabled channels
     *
     * @param channelId Channel id
     * @return Status of the driver
     */
    public PTZDriverStatus getPTZDriverStatus(int channelId) {
        String key = String.format("root.PTZ.PTZDriverStatuses.Driver%dStatus", channelId);
        // A missing status defaults to the ordinal of DRIVER_NOT_INSTALLED, which is 0 in the
        // current constant order. fromInteger maps 0 back to DRIVER_NOT_INSTALLED, so reordering
        // the constants changes this default.
        return PTZDriverStatus.fromInteger(parameters
                .get().getOrDefault(key, Integer.class, PTZDriverStatus.DRIVER_NOT_INSTALLED.ordinal()));
    }

    /**
     * Indicates if channel is PTZ capable.
     *
     * @param channelId Channel to check
     * @return true if channel is PTZ capable, false otherwise.
     */
    public boolean isPTZCapable(int channelId) {

        // Returning here avoids toPTZChannelId, which throws for every channel when no PTZ cameras
        // are reported, and for any channel above the number of PTZ cameras.
        if (getNumberOfPTZCameras() <= 0 || channelId > getNumberOfPTZCameras()) {
            return false;
        }

        String enabledKey = String
                .format("root.PTZ.ImageSource.I%d.PTZEnabled", toPTZChannelId(channelId));
        // All three conditions are required. The enabled key uses the 0-based index while the
        // driver key uses the 1-based channel, so channel 1 reads I0.PTZEnabled and Driver1Status.
        return parameters.get().getOrDefault(enabledKey, Boolean.class, false)
                && parameters.get().getOrDefault("root.Properties.PTZ.PTZ", "no").equalsIgnoreCase("yes")
                && getPTZDriverStatus(channelId) == PTZDriverStatus.DRIVER_INSTALLED;
    }

    /**
     * Returns a new PTZController for the specified channel id.
     */
    public AxisPtzController newPTZController(DriverContext context, int channelId) {
        // This call is made only for its checks. It throws IllegalArgumentException unless
        // channelId is between 1 and the number of PTZ cameras.
        toPTZChannelId(channelId); // Verify PTZ channel
        return new AxisPtzController(client, context, channelId, this.credentials);
    }

    /**
     * Refresh the axis device
     *
     * Re-fetches the parameters from the device. This does not rebuild data sources or ptz controllers.
     */
    public void refreshDeviceInfo() {
        init();
    }

    /**
     * Fetches the basic device information parameters and the MAC address.
     */
    private void init() {

        // The whole parameter set is replaced at once, so readers see either the old or the new
        // set. Only these groups are fetched, so a getter whose key lies outside them returns its
        // default.
        parameters.set(paramService.getParameters(
                ImmutableList.<String> builder()
                        .add("Brand")
                        .add("Properties.PTZ")
                        .add("Properties.API.HTTP.Version")
                        .add("Properties.Firmware")
                        .add("Properties.Image")
                        .add("Properties.System")
                        .add("Brand.ProdFullName")
                        .add("Network.Interface.I0")
                        .add("Network.RTSP")
                        .add("ImageSource.NbrOfSources")
                        .add("PTZ.ImageSource")
                        .add("PTZ.NbrOfCameras")
                        .add("PTZ.PTZDriverStatuses")
                        .build()));

        // This must follow the parameters update, because the interface name is read from the new
        // parameters.
        macAddress.set(retrieveMacAddress());
    }

    /**
     * Retrieves the MAC address of the first network interface's system device (eth0 if not reported).
     *
     * Some devices do not report the 'SystemDevice' or 'MACAddress' attributes.
     *
     * @return The MAC address if available, else Optional.empty()
     */
    private Optional<String> retrieveMacAddress() {
        String iface = parameters.get().getOrDefault("root.Network.Interface.I0.SystemDevice", "eth0");
        // For example, SystemDevice "eth0" gives the group "root.Network.eth0.MACAddress".
        String group = String.format("root.Network.%s.MACAddress", iface);
        try {
            Parameters params = paramService.getParameters(ImmutableList.<String>builder().add(group).build());
            return params.get(group);
        }
        catch (Exception e) {
            // Any failure yields empty, so a missing MAC address never makes init() fail.
            return Optional.empty();
        }
    }

    private int toPTZChannelId(int channelId) {
        Preconditions.checkArgument(channelId >= 1, "PTZ channel ID must be 1 or greater");
        Preconditions.checkArgument(channelId <= getNumberOfPTZCameras(), String.format("PTZ channel id '%d' out of bounds", channelId));
        // Converts to a 0-based id, so channel 1 becomes 0.
        return channelId - 1;
    }

    /**
     * Get snapshot at the requested resolution, else at a default of 640x480.
     */
    public ByteBuffer getSnapShot(int channelId, Optional<com.meldavik.camera.driver.api.Resolution> resolution) {

        String resolutionParamValue = resolution.map(Object::toString).orElse("640x480"); // default value

        URI snapshotUri = UriBuilder.fromPath("axis-cgi/jpg/image.cgi")
                .host(address.getHostAddress())
                .scheme("http")
                .queryParam("resolution", resolutionParamValue)
                .queryParam("camera", channelId)
                .build();

        return SnapshotUtil.getSnapshot(snapshotUri, credentials, client);
    }
}
