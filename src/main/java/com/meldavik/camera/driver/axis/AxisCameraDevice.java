/*
 * Presents one channel of an Axis device as a camera, with one RTSP video data source per stream
 * profile and an optional PTZ controller. The constructor sets empty defaults and the camera id,
 * then init rejects devices with RTSP disabled, builds the data sources from the profile supplier
 * and adds PTZ when the channel qualifies. refresh later re-reads the profiles and rebuilds the
 * list position by position. getVideoDataSources and refresh are both synchronized on the same
 * object, so readers never see the list half replaced.
 */
package com.meldavik.camera.driver.axis;

import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.FocusIrisController;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.core.BaseCameraDevice;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.util.CachedSupplier;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Axis camera device
 *
 * Exposes one RTSP video data source per stream profile configured on the device.
 *
 */
public class AxisCameraDevice extends BaseCameraDevice {

    private final static Logger LOG = LoggerFactory.getLogger(AxisCameraDevice.class);

    private AxisClient device;
    private int channelId;
    private Optional<AxisPtzController> ptz;
    private String cameraId;
    private ImmutableSet<Capabilities> capabilities;
    private ImmutableList<AxisRtspVideoDataSource> dataSources;
    private Supplier<ImmutableList<StreamProfile>> streamProfiles;

    AxisCameraDevice(DriverContext context, DeviceInformation info, AxisClient device, int channelId) throws DeviceNotSupportedException {
        super(context, channelId);
        this.device = Objects.requireNonNull(device);
        this.channelId = channelId;
        this.ptz = Optional.empty();
        this.capabilities = ImmutableSet.of();
        this.dataSources = ImmutableList.of();
        // The id must be set before init, because each data source id is built from it, for
        // example "abc:2:video:1".
        this.cameraId = String.format("%s:%d", Objects.requireNonNull(info).getId(), channelId);
        init();
    }

    @Override
    public ImmutableSet<Capabilities> getCapabilities() {
        return capabilities;
    }

    @Override
    public String getId() {
        return cameraId;
    }

    /**
     * Device is offline if the base online status is offline, or the channel has become inactive (will happen for encoders)
     *
     * @return true if device is online, false otherwise.
     */
    @Override
    public boolean isOnline() {
        // For a multi-source encoder this sends a videostatus HTTP request on every call. A
        // channelId above the reported source count makes isVideoSourceActive throw
        // IllegalArgumentException instead of returning false.
        return super.isOnline() && device.isVideoSourceActive(channelId);
    }

    @Override
    public synchronized ImmutableList<? extends VideoDataSource> getVideoDataSources() {
        return dataSources;
    }

    @Override
    public PTZController getPTZController() {
        if (ptz.isPresent()) {
            return ptz.get();
        }
        // ptz stays empty unless init found the channel PTZ capable, so callers should check
        // getCapabilities first.
        throw new UnsupportedOperationException();
    }

    @Override
    public FocusIrisController getFocusIrisController() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ByteBuffer getSnapShot(Optional<com.meldavik.camera.driver.api.Resolution> resolution) {
        // An empty resolution makes the client request 640x480.
        return device.getSnapShot(channelId, resolution);
    }

    public synchronized void refresh() {
        ImmutableList.Builder<AxisRtspVideoDataSource> builder = ImmutableList.builder();
        int i = 0;
        // This uses the supplier created in init, so the list may be the cached result rather than
        // a fresh device query.
        ImmutableList<StreamProfile> profiles = streamProfiles.get();
        for (StreamProfile profile : profiles) {
            LOG.info("Processing {}", profile.getName());
            try {
                // i++ increments before get runs, so the index passed to createVideoDataSource
                // below is position plus one, matching init. The second profile reads get(1), and
                // its id ends in ":video:2".
                AxisRtspVideoDataSource ds = dataSources.get(i++);
                // Profiles are matched by position, not by name. A rename or a reorder replaces
                // the old source, whose receiver is cleared first.
                if (!ds.getStreamProfile().getName().equals(profile.getName())) {
                    LOG.info("Stream profile name updated from '{}' to '{}', rebuilding data source", ds.getStreamProfile().getName(), profile.getName());
                    ds.clearRTPReceiver();
                    builder.add(createVideoDataSource(profile, i));
                }
                else {
                    LOG.info("Updating configuration");
                    ds.updateEncoderConfiguration(AxisRtspVideoDataSource.toVideoEncoderConfiguration(profile));
                    builder.add(ds);
                }
            }
            catch (IndexOutOfBoundsException e) {
                // new data source needed
                LOG.info("New Stream Profile '{}' added, creating new video data source", profile.getName());
                builder.add(createVideoDataSource(profile, i));
            }
        }
        dataSources = builder.build();
    }

    @SuppressWarnings("Guava")
    private void init() throws DeviceNotSupportedException {
        if (!device.isRTSPEnabled()) {
            throw new DeviceNotSupportedException("RTSP is not supported by this (%s) device.", device.getAddress());
        }

        ImmutableList.Builder<AxisRtspVideoDataSource> builder = ImmutableList.builder();
        // The supplier is stored so that refresh can read the profiles again later. The first get
        // here already queries the device.
        streamProfiles = new CachedSupplier<>(device::getStreamProfiles, 5, TimeUnit.MINUTES);
        int i = 0;
        for (StreamProfile profile : streamProfiles.get()) {
            // Pre-increment makes data source indices start at 1.
            builder.add(createVideoDataSource(profile, ++i));
        }
        dataSources = builder.build();

        if (device.isPTZCapable(channelId)) {
            ptz = Optional.of(device.newPTZController(getContext(), channelId));
            // capabilities come only from the PTZ controller. A camera without PTZ keeps the empty
            // set from the constructor.
            this.capabilities =  ImmutableSet.<Capabilities>builder().addAll(ptz.get().getCapabilities()).build();
        }
    }

    private AxisRtspVideoDataSource createVideoDataSource(StreamProfile profile, int index) {
        // The profile name goes into the query unescaped. URI.create throws
        // IllegalArgumentException if the name holds characters that are illegal in a URI, such as
        // a space.
        URI rtspEndpoint = URI.create(String.format("rtsp://%s:%d/axis-media/media.amp?streamprofile=%s&camera=%d",
                device.getAddress().getHostAddress(), device.getRTSPPort(), profile.getName(), channelId));

        return AxisRtspVideoDataSource.newBuilder()
                .withCredentials(device.getCredentials().get())
                .withCoercionSupport()
                .withId(String.format("%s:video:%d", cameraId, index))
                .withTranportPreference(getTransportPreference())
                .withUnicastRtspEndpoint(rtspEndpoint)
                .withProfile(profile)
                .build();
    }
}
