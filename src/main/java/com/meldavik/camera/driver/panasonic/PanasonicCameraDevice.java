/*
 * Camera device for one channel of a camera, built from DeviceData and a PanasonicClient. The
 * constructor derives the device id and runs init, which creates one RTSP video data source per
 * video stream and adds a PTZ controller when the camera reports PTZ capabilities. refresh()
 * compares freshly reported streams with the current ones and replaces all data sources when they
 * differ. shutdown() closes the PTZ controller after the base shutdown.
 */
package com.meldavik.camera.driver.panasonic;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.FocusIrisController;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.core.BaseCameraDevice;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanasonicCameraDevice extends BaseCameraDevice {

    private static final Logger LOG = LoggerFactory.getLogger(PanasonicCameraDevice.class);

    private String id;
    private int channelId;
    private PanasonicClient client;
    private Optional<PanasonicPtzController> ptzController;
    private ImmutableSet<Capabilities> capabilities;
    /**
     * Volatile because refresh() swaps in a whole new list, which readers of getVideoDataSources
     * then see.
     */
    private volatile ImmutableList<PanasonicRtspVideoDataSource> dataSources;
    private Client jaxRsClient;

    public PanasonicCameraDevice(PanasonicClient client, DriverContext context, DeviceData data, int channelId,
            Client jaxRsClient) {
        super(context, channelId);

        this.channelId = channelId;
        this.client = Objects.requireNonNull(client);
        this.ptzController = Optional.empty();
        this.capabilities = ImmutableSet.of();

        // The id takes the form "<MAC-based UUID>:<channel>". getDeviceInformation throws when no
        // MAC is present, so construction fails in that case.
        this.id = String.format("%s:%d", Objects.requireNonNull(data.getDeviceInformation().getId()), channelId);
        this.jaxRsClient = jaxRsClient;
        init(data);
    }

    @Override
    public ImmutableSet<Capabilities> getCapabilities() {
        return this.capabilities;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public ImmutableList<? extends VideoDataSource> getVideoDataSources() {
        return this.dataSources;
    }

    /**
     * Throws UnsupportedOperationException unless init kept a controller with at least one
     * capability.
     */
    @Override
    public PTZController getPTZController() {
        if (this.ptzController.isPresent()) {
            return this.ptzController.get();
        }

        throw new UnsupportedOperationException();
    }

    @Override
    public FocusIrisController getFocusIrisController() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ByteBuffer getSnapShot(Optional<Resolution> resolution) {
        return this.client.getSnapShot(resolution);
    }

    /**
     * The comparison uses list equality, so a change in order, count or any stream field triggers
     * a full rebuild. The old sources are stopped with their failures collected by the Suppressor,
     * the new list is assigned, and finish() is called on the Suppressor last.
     */
    void refresh(DeviceData data) {
        ImmutableList<VideoStream> updated = data.getVideoStreams();
        List<VideoStream> current = this.dataSources.stream()
                .map(ds -> ds.getVideoStream())
                .collect(Collectors.toList());

        if (!updated.equals(current)) {
            final String addr = getContext().getIpAddressAsStr();

            LOG.info("Detected video stream configuration change for '{}', updating video data sources", addr);

            // stop all current data sources and refresh
            Suppressor supressor = Suppressor.start().doSuppressedForEach(this.dataSources, ds -> ds.stop());

            this.dataSources = createVideoDatasources(updated);

            supressor.finish();
        }
    }

    @Override
    protected void shutdown() {
        super.shutdown();

        try {
            if (this.ptzController.isPresent()) {
                this.ptzController.get().close();
            }
        } catch (IOException e) {
            LOG.error("Unable to close PTZ client, reason: {}", e.getMessage());
        }
    }

    /**
     * Device capabilities stay empty, and no PTZ controller is kept, unless the client supports
     * PTZ and the controller reports a non-empty capability set. When it does, the device's
     * capabilities are exactly the controller's.
     */
    private void init(DeviceData data) {
        this.dataSources = createVideoDatasources(data.getVideoStreams());

        if (this.client.supportsPTZ()) {
            PanasonicPtzController controller = new PanasonicPtzController(this.client.getCapabilities(), getContext(),
                    this.jaxRsClient);

            if (!controller.getCapabilities().isEmpty()) {
                this.ptzController = Optional.of(controller);
                this.capabilities = ImmutableSet.copyOf(controller.getCapabilities());
            }
        }
    }

    /**
     * Each source id appends the stream id to the device id, for example "<uuid>:1:2" for stream 2
     * on channel 1. When no credentials are present, null is passed as the credentials.
     */
    private ImmutableList<PanasonicRtspVideoDataSource> createVideoDatasources(ImmutableList<VideoStream> streams) {
        ImmutableList.Builder<PanasonicRtspVideoDataSource> builder = ImmutableList.builder();

        streams.forEach(s -> {
            builder.add(PanasonicRtspVideoDataSource.panasonicBuilder()
                    .withId(String.format("%s:%d", this.id, s.getId()))
                    .withVideoStream(s)
                    .withClient(this.client)
                    .withCoercionSupport()
                    .withCredentials(getContext().getCredentials().orElse(null))
                    .withTranportPreference(getTransportPreference())
                    .build());
        });

        return builder.build();
    }

}
