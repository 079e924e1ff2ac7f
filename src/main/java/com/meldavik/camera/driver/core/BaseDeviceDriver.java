/*
 * Base for device drivers that keeps one DriverContext holding the address, credentials, device
 * details and online state, which is shared with the cameras and PTZ controllers built on it. init
 * and refresh call the subclass hooks initialize and doRefresh, store the returned device
 * information in the context, and set the online flag from the outcome. A transport preference
 * change is pushed down to base cameras and RTSP audio sources. close shuts down cameras, clears
 * audio receivers, then calls the subclass shutdown. Optional features throw
 * UnsupportedOperationException until overridden.
 */
package com.meldavik.camera.driver.core;

import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DateTimeSource;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.FileAttachment;
import com.meldavik.camera.driver.api.NtpInformation;
import com.meldavik.camera.driver.api.SystemDateTime;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.User;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.rtsp.RtspAudioDataSource;
import com.meldavik.camera.driver.util.OnlineCheckUtil;
import com.meldavik.camera.driver.util.http.ResponseUtil;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.io.File;
import java.net.InetAddress;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of {@link DeviceDriver} that will contain common methods
 */
public abstract class BaseDeviceDriver implements DeviceDriver {

    private static final Logger LOG = LoggerFactory.getLogger(BaseDeviceDriver.class);
    /**
     * Default wait for the online check, in milliseconds; subclasses change it through
     * getOnlineCheckTimeoutMillis.
     */
    private static final int DEFAULT_ONLINE_CHECK_TIMEOUT_MS = 5000; // 5 seconds
    private DriverContext context;
    /**
     * Read and written under the instance lock in the setter and getter; it starts as unicast,
     * matching the default of each camera.
     */
    private volatile TransportPreference transportPreference = TransportPreference.UNICAST;

    public BaseDeviceDriver(InetAddress addr, Optional<Credentials> credentials) {
        // Device information stays null here until init or refresh stores what the subclass
        // returns.
        this(addr, credentials, null);
    }

    public BaseDeviceDriver(InetAddress addr, Optional<Credentials> credentials, DeviceInformation deviceInfo) {
        this.context = new DriverContext(addr, credentials, deviceInfo);
    }

    @Override
    public abstract UUID getDriverId();

    @Override
    public abstract int getDriverVersion();

    @Override
    public final DeviceInformation getDeviceInformation() {
        return this.context.getDeviceInfo();
    }

    protected String buildAudioDeviceName(DeviceInformation deviceInfo, int index, int total) {
        // Only shows an index when the device has more than one audio input. For "Cam", index 1 of
        // 2 gives "Cam - Audio 01"; with a total of 1 it gives "Cam - Audio".
        return  total > 1 ? String.format("%s - Audio %02d", deviceInfo.getDeviceName(), index)
                : String.format("%s - Audio", deviceInfo.getDeviceName());
    }

    @Override
    public final String getMacAddress() {
        return this.context.getDeviceInfo().getMacAddress();
    }

    @Override
    public final boolean isOnline() {
        return this.context.isDeviceOnline();
    }

    @Override
    public final void refresh() throws DriverException {
        try {
            // Only a successful doRefresh reaches the next line, so the device is marked online
            // only after fresh information is stored.
            context.setDeviceInfo(doRefresh());
            context.updateOnlineState(true);
        } catch (Exception e) {
            // Any failure, checked or not, marks the device offline before the exception is
            // converted and rethrown as a DriverException.
            context.updateOnlineState(false);
            LOG.warn("{} - setting device {} state to offline", e.getMessage(), getContext().getIpAddressAsStr());
            throw toProperException(e, String.format("Failed to refresh %s", getContext().getIpAddressAsStr()));
        }
    }

    @Override
    public void updateOnlineStatus() {
        // Probes the stored IP address with this driver's timeout, which is 5000 ms unless
        // overridden, and records the result whichever way it turns out.
        final boolean updatedIsOnline =
                OnlineCheckUtil.isOnline(this, context.getIpAddress(), getOnlineCheckTimeoutMillis());
        context.updateOnlineState(updatedIsOnline);
    }

    @Override
    public boolean isAuthenticated() {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    @Override
    public synchronized void setTransportPreference(TransportPreference transportPreference) {
        // Setting the same value again does nothing, so devices are only touched on a real change.
        if (this.transportPreference != transportPreference) {
            this.transportPreference = transportPreference;

            // Cameras that extend BaseCameraDevice forward the value to their RTSP video sources;
            // other camera types are skipped.
            getCameraDevices().forEach(c -> {
                if(c instanceof BaseCameraDevice) {
                    ((BaseCameraDevice) c).setTransportPreference(transportPreference);
                }
            });

            getAudioInputDevices().forEach(a -> {
                // Only RTSP audio sources take the preference.
                a.getDataSources().forEach(ds-> {
                    if (ds instanceof RtspAudioDataSource) {
                        ((RtspAudioDataSource) ds).setTransportPreference(transportPreference);
                    }
                });
            });
        }
    }

    @Override
    public synchronized TransportPreference getTransportPreference() {
        return this.transportPreference;
    }

    @Override
    public final void setDriverEnvironment(DriverEnvironment env) {
        this.context.setDriverEnvironment(env);
    }

    @Override
    public final void init() throws DriverException {
        try {
            // Same flow as refresh, except a failure here does not mark the device offline; it
            // only wraps the exception with an initialization message.
            context.setDeviceInfo(initialize());
            context.updateOnlineState(true);
        } catch (Exception e) {
            throw toProperException(e, String.format("Unable to initialize device driver for %s",
                    context.getIpAddressAsStr()));
        }
    }

    @Override
    public final void close() {
        // Runs in order: base camera shutdown, clearing the audio receivers of each audio input,
        // then the subclass shutdown. Each stage goes through Suppressor, with a nested Suppressor
        // for each audio device's sources.
        Suppressor.start()
                .doSuppressedForEach(getCameraDevices(),
                        (CameraDevice c) -> {
                            if (c instanceof BaseCameraDevice) {
                                ((BaseCameraDevice) c).shutdown();
                            }
                        })
                .doSuppressedForEach(getAudioInputDevices(), (AudioInputDevice a) -> {
                    Suppressor.start()
                            .doSuppressedForEach(a.getDataSources(), (AudioDataSource ds) -> {
                                ds.clearAudioReceiver();
                            })
                            .finish();
                })
                .doSuppressed(() -> this.shutdown())
                .finish();
    }

    protected final DriverContext getContext() {
        return this.context;
    }

    /**
     * Must return the device information that init stores in the context; a thrown exception fails
     * init.
     */
    protected abstract DeviceInformation initialize() throws Exception;

    /**
     * Its result replaces the stored device information; throwing marks the device offline.
     */
    protected abstract DeviceInformation doRefresh() throws Exception;

    /**
     * Called last by close, after cameras and audio sources are released.
     */
    protected abstract void shutdown();

    protected DriverException toProperException(Exception ex, String message) {
        // Subclasses can override this to change how failures become DriverExceptions; the message
        // comes first in the shared helper's arguments.
        return ResponseUtil.toProperException(message, ex);
    }

    /**
     * @see DeviceDriver#updateUsers(List)
     * @param user
     */
    @Override
    public void updateUsers(List<User> user) {
        // User, time, firmware, backup and reboot operations all throw until a subclass overrides
        // them.
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    /**
     * @see DeviceDriver#createUsers(List)
     * @param user
     */
    @Override
    public void createUsers(List<User> user) {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    /**
     * @see DeviceDriver#deleteUsers(List)
     * @param userName
     */
    @Override
    public void deleteUsers(List<String> userName) {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    /**
     * @see DeviceDriver#getUsers()
     * @return
     */
    @Override
    public List<User> getUsers() {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    /**
     * @see DeviceDriver#getNTPSettings()
     * @return
     */
    @Override
    public Optional<NtpInformation> getNTPSettings() {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    /**
     * @see DeviceDriver#setNTPSettings(NtpInformation)
     * @param information
     */
    @Override
    public void setNTPSettings(NtpInformation information) {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    /**
     * @see DeviceDriver#getSystemDateTime()
     * @return
     */
    @Override
    public SystemDateTime getSystemDateTime() {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    /**
     * @see DeviceDriver#setSystemDateTime(DateTimeSource, boolean, Optional, Optional)
     * @param timeSource
     * @param enableDst
     * @param currentUtcTime
     * @param ianaName
     */
    @Override
    public void setSystemDateTime(DateTimeSource timeSource, boolean enableDst, Optional<LocalDateTime> currentUtcTime,
                                  Optional<String> ianaName) {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    /**
     * @see DeviceDriver#upgradeSystemFirmware(File)
     * @param firmwareFile
     * @return
     */
    @Override
    public boolean upgradeSystemFirmware(File firmwareFile) {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    @Override
    public void reboot() {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    @Override
    public FileAttachment getDeviceBackup() {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    public boolean isBackupSupported() {
        // Reports false, in line with getDeviceBackup and restore throwing by default.
        return false;
    }

    @Override
    public boolean restore(byte[] backup) {
        throw new UnsupportedOperationException("Driver does not support this operatation ");
    }

    protected int getOnlineCheckTimeoutMillis() {
        // Override to give slow devices a longer online probe.
        return DEFAULT_ONLINE_CHECK_TIMEOUT_MS;
    }

    @Override
    public final InetAddress getIpAddress() {
        return this.context.getIpAddress();
    }

    @Override
    public Optional<Credentials> getCredentials() {
        // Returns the credentials given to the constructor, as held in the context.
        return this.getContext().getCredentials();
    }
}
