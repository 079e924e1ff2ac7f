/*
 * Gives a camera channel of a device driver its shared behaviour: online state and device details
 * come from the shared DriverContext, and the transport preference is kept here and passed on to
 * its RTSP video sources. Subclasses supply the video data sources, which shutdown and
 * setTransportPreference walk over.
 */
package com.meldavik.camera.driver.core;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoStreamSettings;
import com.meldavik.camera.driver.rtsp.RtspVideoDataSource;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.util.Objects;

/**
 * Base implementation of {@link CameraDevice} that will contain common functions.
 */
public abstract class BaseCameraDevice implements CameraDevice {

    /**
     * Channel number on the device; only used in the friendly name.
     */
    protected int cameraNumber;

    private DriverContext context;
    protected TransportPreference transportPreference;

    public BaseCameraDevice(DriverContext context, int cameraNumber) {
        this.context = Objects.requireNonNull(context);
        this.cameraNumber = cameraNumber;
        // Every camera starts as unicast until the owning driver pushes a different preference.
        transportPreference = TransportPreference.UNICAST;
    }

    @Override
    public boolean isOnline() {
        return context.isDeviceOnline();
    }

    @Override
    public String getFriendlyName() {
        DeviceInformation device = context.getDeviceInfo();
        // Only encoders show the channel number, zero-padded to two digits. For device "Lobby",
        // channel 3 gives "Lobby - Video 03"; other types give "Lobby - Video", and String.format
        // ignores the unused number.
        String format = device.getDeviceType() == DeviceTypeEnum.ENCODER ?
                "%s - %s %02d" :
                "%s - %s";
        return String.format(format, device.getDeviceName(), "Video", this.cameraNumber);
    }

    protected DriverContext getContext() {
        return this.context;
    }

    protected void shutdown() {
        // Stops every video data source through Suppressor.
        Suppressor.start().doSuppressedForEach(getVideoDataSources(),
                (VideoDataSource c) -> c.stop()).finish();
    }

    protected TransportPreference getTransportPreference() {
        return transportPreference;
    }

    protected void setTransportPreference(TransportPreference transportPreference) {
        this.transportPreference = transportPreference;
        // Only RTSP sources take the new preference; other source types are left as they are.
        getVideoDataSources().forEach(ds -> {
            if (ds instanceof RtspVideoDataSource) {
                ((RtspVideoDataSource) ds).setTransportPreference(transportPreference);

            }
        });
    }

    @Override
    public ImmutableMap<String, VideoStreamSettings> getStreamSettings() {
        // Default is an empty map, for drivers that expose no stream settings.
        return ImmutableMap.of();
    }

    @Override
    public void setStreamSettings(ImmutableListMultimap<String, DeviceSetting<?>> settingsMap) {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }
}
