/*
 * Presents one video source of an ONVIF device as a camera. The Builder collects the media
 * service, device info, indexed source, capabilities, credentials and shared time offset, creates
 * the device with camera number index + 1, then runs init. Init builds the OnvifDataSourcesManager
 * and may attach PTZ and focus/iris clients. Afterwards, video, stream-setting and refresh calls
 * delegate to that manager, while snapshots go through the media service's GetSnapshotUri request
 * and an HTTP fetch. Capabilities accumulate from whichever controllers report themselves
 * configured.
 */
package com.meldavik.camera.driver.onvif;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.FocusIrisController;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.core.BaseCameraDevice;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.util.SnapshotUtil;
import com.meldavik.camera.onvif.soap.ExceptionUtil;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.client.Client;

import org.onvif.ver10.media.wsdl.AddPTZConfiguration;
import org.onvif.ver10.media.wsdl.AddPTZConfigurationResponse;
import org.onvif.ver10.media.wsdl.GetSnapshotUri;
import org.onvif.ver10.media.wsdl.GetSnapshotUriResponse;
import org.onvif.ver10.schema.PTZConfiguration;
import org.onvif.ver10.schema.Profile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnvifCameraDevice extends BaseCameraDevice {
    private static final Logger LOG = LoggerFactory.getLogger(OnvifCameraDevice.class);

    /**
     * Null unless initPtz built a PTZ client that reports itself configured; getPTZController
     * relies on this.
     */
    private OnvifPtzClient ptzClient;
    private OnvifFocusIrisClient imagingClient;
    private OnvifService mediaService;
    private Optional<Credentials> credentials;
    /**
     * The same AtomicInteger instance is handed to the PTZ service and to the PTZ and focus/iris
     * clients, so a value held here is seen by all of them.
     */
    private AtomicInteger deviceTimeOffset;
    private Client jaxRsClient;
    /**
     * Filled during init by the PTZ and focus/iris clients; it stays empty if neither is
     * configured.
     */
    private Set<Capabilities> deviceCapabilities = new HashSet<>();
    private DeviceInformation deviceInfo;
    /**
     * Set at the start of init, and read by getId.
     */
    private String sourceToken;
    /**
     * Created in init and null before it. Methods that use it without a null check need a
     * completed build.
     */
    private OnvifDataSourcesManager dataSourceManager;

    private OnvifCameraDevice(final DriverContext context, final int cameraNumber) {
        super(context, cameraNumber);
    }

    /**
     * @return a set of {@link Capabilities} of the camera.
     */
    @Override
    public ImmutableSet<Capabilities> getCapabilities() {
        return ImmutableSet.copyOf(deviceCapabilities);
    }

    /**
     *
     * @return - the combination of the device info id and the token
     * for the {@link org.onvif.ver10.schema.VideoSource} that this camera is
     * associated with.
     */
    @Override
    public String getId() {
        // For example, device info id cam01 and token src0 give "cam01:src0". Before init sets the
        // token, the second part is "null".
        return String.format("%s:%s", deviceInfo.getId(), this.sourceToken);
    }

    public Optional<String> getSourceToken() {
        // Empty until init has created the manager.
        return dataSourceManager != null ? dataSourceManager.getSourceToken() : Optional.empty();
    }

    public OnvifDataSourcesManager getDataSourcesManager() {
        return this.dataSourceManager;
    }

    /**
     * False while the manager does not exist yet.
     */
    public boolean associatedWithSrcConfigToken(final String token) {
        return dataSourceManager != null && dataSourceManager.associatedWithSourceConfigToken(token);
    }

    public void refresh() {
        this.dataSourceManager.refresh();
    }

    @Override
    public boolean isOnline() {
        boolean online = super.isOnline();
        // Online needs both the base check and a video stream that the manager reports as
        // configured.
        return online && this.dataSourceManager.isVideoConfigured();
    }

    @Override
    public void setTransportPreference(final TransportPreference transportPreference) {
        // The field is always stored, but it reaches the manager only once init has created it;
        // init itself passes this field to the manager builder.
        this.transportPreference = transportPreference;
        if (dataSourceManager != null) {
            dataSourceManager.setTransportPreference(transportPreference);
        }
    }

    @Override
    public ImmutableList<VideoDataSource> getVideoDataSources() {
        return this.dataSourceManager.getDataVideoSources();
    }

    @Override
    public PTZController getPTZController() {
        // Throws UnsupportedOperationException when initPtz did not keep a configured PTZ client.
        if (ptzClient != null) {
            return ptzClient;
        }
        else throw new UnsupportedOperationException();
    }

    @Override
    public FocusIrisController getFocusIrisController() {
        if (imagingClient != null) {
            return imagingClient;
        }
        else throw new UnsupportedOperationException();
    }

    @Override
    public ByteBuffer getSnapShot(final Optional<Resolution> resolution) {
        // Fails fast before init. Otherwise it asks the media service for the primary profile's
        // snapshot URI and downloads the image with the stored credentials and JAX-RS client.
        if (dataSourceManager == null) {
            throw new DriverException("No data sources are present.");
        }

        final Optional<Profile> profile = this.dataSourceManager.getPrimaryProfile();
        // A missing primary profile or profile token ends in DriverException before any request is
        // sent.
        if (profile.isPresent() && profile.get().getToken() != null) {
            final GetSnapshotUri getSnapshotRequest = new GetSnapshotUri();
            getSnapshotRequest.setProfileToken(profile.get().getToken());
            final GetSnapshotUriResponse getSnapshotResponse =
                    (GetSnapshotUriResponse)mediaService.execute(getSnapshotRequest, "http://www.onvif.org/ver10/media/wsdl/GetSnapshotUri", GetSnapshotUriResponse.class);

            final String snapshotUriString = getSnapshotResponse.getMediaUri().getUri();
            // A null URI and an empty URI are both treated as missing.
            if ((snapshotUriString != null) && !snapshotUriString.isEmpty()) {
                try {
                    return SnapshotUtil.getSnapshot(snapshotUriString, credentials, jaxRsClient);
                } catch (URISyntaxException ex) {
                    // A malformed URI is wrapped in DriverException.
                    throw new DriverException(ex);
                }
            }
            else {
                throw new DriverException("The response to GetSnapshotURI did not include a URI.");
            }
        }
        else {
            throw new DriverException("Could not get the token for the primary proile.");
        }
    }

    public ImmutableMap<String, VideoStreamSettings> getStreamSettings() {
        return this.dataSourceManager.getStreamSettings();
    }

    public void setStreamSettings(final ImmutableListMultimap<String, DeviceSetting<?>> settingsMap) {
        this.dataSourceManager.setStreamSettings(settingsMap);
    }

    @Override
    protected void shutdown() {
        super.shutdown();
    }

    public static Builder builder() {
        return new Builder();
    }

    private void init(final IndexedVideoSource source, final boolean canCreateProfiles, final OnvifCapabilities capabilities,
                      final List<PTZConfiguration> ptzConfigs, final List<Profile> profiles) throws DriverException {
        try {
            this.sourceToken = source.getToken();
            final Optional<String> ptzXaddr = capabilities.getPTZXaddr();
            final Optional<String> imagingXaddr = capabilities.getImagingXaddr();

            // The driver configuration must be stored in the context under CONFIG_PROP; its
            // Profile S conformance flag is passed on to the manager.
            final OnvifDriverConfiguration cfg = (OnvifDriverConfiguration) getContext().getPropertyAs(Constants.CONFIG_PROP);
            // getId() is called here, so sourceToken must already be set by the line above.
            this.dataSourceManager =
                OnvifDataSourcesManager.builder()
                                        .withCameraId(getId())
                                        .withConformanceMode(cfg.profileSConformanceModeEnabled())
                                        .withCanCreateProfiles(canCreateProfiles)
                                        .withDeviceInfo(deviceInfo)
                                        .withContext(getContext())
                                        .withRTPCapabilities(capabilities.isRTPMUlticastSupported())
                                        .withIndexedSource(source)
                                        .withTransportPreference(transportPreference)
                                        .withMediaService(mediaService)
                                        .withProfile(profiles)
                                        .build();

            // PTZ setup needs the manager's primary and secondary profiles, so it runs after the
            // manager is built.
            initPtz(source, ptzXaddr, profiles, ptzConfigs, this.dataSourceManager.getPrimaryProfile(), this.dataSourceManager.getSecondaryProfile());

            // Imaging is set up only when the device reports an imaging service address.
            if (imagingXaddr.isPresent()) {
                initImaging(imagingXaddr.get(), this.dataSourceManager.getPrimaryProfile());
            }
        } catch (final Exception e) {
            // Any failure in the steps above, including one from the manager builder, becomes a
            // single exception that names the device IP address.
            throw ExceptionUtil.toProperException(e, "Unable to initialize data source for for '%s'",
                    getContext().getIpAddressAsStr());
        }
    }

    private void initImaging(final String imagingXaddr, final Optional<Profile> profile) {
        OnvifFocusIrisClient cli =
            new OnvifFocusIrisClient(jaxRsClient, imagingXaddr, profile.get(), credentials, deviceTimeOffset);

        // The client is kept and its capabilities are merged only if it reports itself configured;
        // otherwise it is dropped.
        if (cli.isConfigured()) {
            LOG.info("Device '{}' supports Focus/Iris adding FocusIris controller", getContext().getIpAddressAsStr());
            imagingClient = cli;
            deviceCapabilities.addAll(cli.getCapabilities());
        }
    }

    private void initPtz(final IndexedVideoSource source, final Optional<String> ptzXaddr, final List<Profile> profiles,
                         final List<PTZConfiguration> configs, final Optional<Profile> primary, final Optional<Profile> secondary) {
        // PTZ is skipped when the device has no PTZ service address or no PTZ configurations.
        if (ptzXaddr.isPresent() && !configs.isEmpty()) {
            // A separate SOAP service for the PTZ endpoint reuses the media service's JAX-RS
            // client, the credentials and the shared time offset.
            final OnvifService service =
                new OnvifService(mediaService.getJaxRsClient(), URI.create(ptzXaddr.get()), credentials, deviceTimeOffset);

            final PtzConfigurationHelper helper = new PtzConfigurationHelper(profiles, configs);
            // The helper picks a configuration for this source from the device's profiles and
            // configurations; if none is chosen, no PTZ controller is created.
            final Optional<PTZConfiguration> ptzConfig = helper.selectPTZConfiguration(source);

            if (ptzConfig.isPresent()) {
                // Both profiles get the configuration on the device before the client is built.
                // Each call does nothing for an absent profile and only logs a failure.
                addPtzConfiguration(primary, ptzConfig.get());
                addPtzConfiguration(secondary, ptzConfig.get());

                // The PTZ client is bound to the primary profile, which now carries the added
                // configuration.
                final OnvifPtzClient client = new OnvifPtzClient(service, primary.get(), credentials, deviceTimeOffset);
                if (client.isConfigured()) {
                    LOG.info("Device '{}' supports PTZ adding PTZ controller", getContext().getIpAddressAsStr());
                    ptzClient = client;
                    deviceCapabilities.addAll(client.getCapabilities());
                }
            }
        }
    }

    /**
     * Adds the given PTZConfiguration to the profile on the device, if the profile is present,
     * and records it on the profile instance.
     *
     * @param profile
     * @param config
     */
    private void addPtzConfiguration(final Optional<Profile> profile, final PTZConfiguration config) {
        try {
            if (profile.isPresent()) {
                final AddPTZConfiguration addPTZConfiguration = new AddPTZConfiguration();
                addPTZConfiguration.setProfileToken(profile.get().getToken());
                addPTZConfiguration.setConfigurationToken(config.getToken());
                // The local profile is updated only after the device call returns, so a failed
                // call leaves the profile unchanged.
                mediaService.execute(addPTZConfiguration, "http://www.onvif.org/ver10/media/wsdl/AddPTZConfiguration", AddPTZConfigurationResponse.class);
                profile.get().setPTZConfiguration(config);
            }
        } catch (Exception e) {
            // A failure here is only logged; initialization goes on without it.
            LOG.warn("Failed to add PTZConfiguration to profile '{}'", profile.isPresent() ? profile.get().getName() : "(null)");
        }
    }

    /**
     * Collects the dependencies for one camera. At build, mediaService, deviceInfo, source,
     * capabilities and deviceTimeOffset are required, and the source index must not be negative.
     */
    public static class Builder {
        private IndexedVideoSource source;
        private OnvifService mediaService;
        private DeviceInformation deviceInfo;
        private DriverContext context;
        private List<Profile> profiles;
        private AtomicInteger deviceTimeOffset;
        private Optional<Credentials> credentials;
        private TransportPreference transportPreference;
        private List<PTZConfiguration> ptzConfigs;
        private OnvifCapabilities capabilities;
        private Client jaxRsClient;
        private boolean canCreateProfiles;

        public Builder() {
            clear();
        }

        /**
         * Resets to defaults: profiles may be created, transport is unicast, there are no
         * credentials, the time offset is a fresh zero, and the profile and PTZ lists are empty.
         */
        public Builder clear() {
            mediaService = null;
            deviceInfo = null;
            source = null;
            capabilities = null;
            canCreateProfiles = true;
            deviceTimeOffset = new AtomicInteger();
            credentials = Optional.empty();
            profiles = new ArrayList<>();
            ptzConfigs = new ArrayList<>();
            transportPreference = TransportPreference.UNICAST;
            return this;
        }

        public Builder withContext(final DriverContext context) {
            this.context = Objects.requireNonNull(context);
            return this;
        }

        public Builder withIndexedSource(final IndexedVideoSource source) {
            this.source = Objects.requireNonNull(source);
            return this;
        }

        public Builder withCanCreateProfiles(final boolean canCreateProfiles) {
            this.canCreateProfiles = canCreateProfiles;
            return this;
        }

        public Builder withDeviceInfo(final DeviceInformation info) {
            this.deviceInfo = Objects.requireNonNull(info);
            return this;
        }

        public Builder withOnvifMediaService(final OnvifService mediaService) {
            this.mediaService = Objects.requireNonNull(mediaService);
            return this;
        }

        public Builder withCapabilities(final OnvifCapabilities capabilities) {
            this.capabilities = Objects.requireNonNull(capabilities);
            return this;
        }

        public Builder withPtzConfigurations(final List<PTZConfiguration> configs) {
            this.ptzConfigs = Objects.requireNonNull(configs);
            return this;
        }

        public Builder withProfiles(final List<Profile> profiles) {
            this.profiles = Objects.requireNonNull(profiles);
            return this;
        }

        public Builder withCredentials(final Optional<Credentials> creds) {
            this.credentials = Objects.requireNonNull(creds);
            return this;
        }

        public Builder withDeviceTimeOffset(final AtomicInteger deviceTimeOffset) {
            this.deviceTimeOffset = Objects.requireNonNull(deviceTimeOffset);
            return this;
        }

        public Builder withTransportPreference(final TransportPreference transportPreference) {
            this.transportPreference = Objects.requireNonNull(transportPreference);
            return this;
        }

        public Builder withJaxRsClient(final Client jaxRsClient) {
            this.jaxRsClient = Objects.requireNonNull(jaxRsClient);
            return this;
        }

        /**
         * Checks the required fields and creates the camera with number source index + 1, so index
         * 0 gives camera 1. It copies the collected values in, then runs init; a failure in init
         * propagates, so no half-initialized device is returned.
         */
        public OnvifCameraDevice build() throws DriverException {
            Preconditions.checkState(mediaService != null, "Media service must be defined");
            Preconditions.checkState(deviceInfo != null, "Device information must be defined");
            Preconditions.checkState(source != null, "VideoSource must be defined");
            Preconditions.checkState(capabilities != null, "Capabilities must be defined");
            Preconditions.checkState(deviceTimeOffset != null, "Device time offset must be defined");
            Preconditions.checkState(source.getSourceIndex() >= 0, "Source index must be defined as >= 0");

            final OnvifCameraDevice device = new OnvifCameraDevice(context, source.getSourceIndex() + 1);
            device.mediaService = mediaService;
            device.credentials = credentials;
            device.deviceInfo = deviceInfo;
            device.deviceTimeOffset = deviceTimeOffset;
            device.transportPreference = transportPreference;
            device.jaxRsClient = jaxRsClient;
            // Init must run last: it reads mediaService, deviceInfo, credentials, the time offset,
            // the transport preference and the JAX-RS client, all of which are set on the device
            // above.
            device.init(source, canCreateProfiles, capabilities, ptzConfigs, profiles);

            return device;
        }
    }
}
