/*
 * Connects one device to the driver framework. initialize builds the HTTP client, reads device
 * data, and creates a single camera (number 1) plus an optional one-channel microphone input.
 * doRefresh re-reads the data, passes it to the camera, and rebuilds the audio device when its
 * enabled flag changes. Event subscription creates an EventingManager from the client, context and
 * current configuration, and keeps it only if enabling succeeds; unsubscribing or shutdown stops
 * it. Alarm inputs and relay outputs are reported as empty, and setting a relay is unsupported.
 */
package com.meldavik.camera.driver.panasonic;

import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.Subscribe;
import com.meldavik.camera.driver.api.AlarmInput;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.RelayOutput;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.exception.DeviceNotAvailableException;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.NoSuchRelayException;
import com.meldavik.camera.driver.core.BaseDeviceDriver;
import com.meldavik.camera.driver.rtsp.RtspAudioDataSource;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfRootDevice;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.net.InetAddress;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * client and cameras are only filled in by initialize, so subscribeForEvents needs it to have run
 * first, because cameras.get(0) throws on the initial empty list.
 */
public class PanasonicDeviceDriver extends BaseDeviceDriver {


    public static final UUID ID = java.util.UUID.fromString("08c4bc4d-f1f0-4d53-99d7-a7d94e19f771");
    public static final int VERSION = 2;
    public static final String FRIENDLY_NAME = "Panasonic";
    private static final String UNKNONW_INFO = "Unknown";
    private static final Logger LOG = LoggerFactory.getLogger(PanasonicDeviceDriver.class);

    private PanasonicClient client;

    /**
     * Replaced in initialize by a list holding exactly one camera device.
     */
    private ImmutableList<PanasonicCameraDevice> cameras = ImmutableList.of();

    /**
     * onUpdate swaps the value atomically. An EventingManager receives the value current when it
     * was created, so later updates do not reach a running manager.
     */
    private AtomicReference<Configuration> configuration;

    /**
     * Volatile because doRefresh replaces the whole Optional; readers always see a complete device
     * or none.
     */
    private volatile Optional<AudioInputDevice> audioInput = Optional.empty();

    private Optional<EventingManager> eventingManager = Optional.empty();

    private Client jaxRsClient;

    public PanasonicDeviceDriver(InetAddress addr, Optional<Credentials> creds, Configuration config, Client jaxRsClient) throws DeviceNotSupportedException {
        super(addr, creds);
        this.configuration = new AtomicReference<>(config);
        this.jaxRsClient = jaxRsClient;
    }

    /**
     * Seeds device information from discovery data: model and serial number come from the
     * description when present, all other fields are "Unknown", the type is UNKNOWN and the vendor
     * is FRIENDLY_NAME.
     */
    public PanasonicDeviceDriver(DdfRootDevice ddf, InetAddress address, Optional<Credentials> credentials, Configuration config, Client jaxRsClient) {
        super(address, credentials, DeviceInformation.builder()
                .withDeviceType(DeviceTypeEnum.UNKNOWN)
                .withFirmwareVersion(UNKNONW_INFO)
                .withId(UNKNONW_INFO)
                .withMacAddress(UNKNONW_INFO)
                .withModelNumber(ddf.getDevice().getModelNumber().orElse(UNKNONW_INFO))
                .withSerialNumber(ddf.getDevice().getSerialNumber().orElse(UNKNONW_INFO))
                .withVendor(FRIENDLY_NAME)
                .build());
        this.configuration = new AtomicReference<>(config);
        this.jaxRsClient = jaxRsClient;
    }

    @Override
    public void subscribeForEvents(EventReceiver receiver) {
        // Events are tied to the first and only camera's id.
        configureEventing(receiver, cameras.get(0).getId());
    }

    @Override
    public void unsubscribeFromEvents() {
        if(eventingManager.isPresent()) {
            eventingManager.get().stop();
            eventingManager = Optional.empty();
        }
    }

    @Subscribe
    public void onUpdate(Configuration config) {
        // Invoked through Guava's event bus; it only swaps the stored configuration.
        this.configuration.set(config);
    }

    @SuppressWarnings("unchecked")
    @Override
    public ImmutableList<? extends CameraDevice> getCameraDevices() {
        return (ImmutableList<? extends CameraDevice>) cameras;
    }

    @Override
    public ImmutableList<AudioInputDevice> getAudioInputDevices() {
        return this.audioInput.isPresent()? ImmutableList.of(this.audioInput.get()) : ImmutableList.of();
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
    protected DeviceInformation initialize() {
        // Construction contacts the device and throws DeviceNotSupportedException when no RTSP
        // port is reported.
        client = new PanasonicClient(getContext().getIpAddress(), getContext().getCredentials(), jaxRsClient);
        DeviceData data = client.getDeviceData();
        DeviceInformation info = data.getDeviceInformation();
        cameras = ImmutableList.of(new PanasonicCameraDevice(client, getContext(), data, 1, jaxRsClient));
        Optional<AudioStream> audioStream = data.getAudioStream();
        if(audioStream.isPresent()) {
            // If the data has no audio stream, audioInput keeps its previous value.
            audioInput = Optional.of(createAudioDevice(info, audioStream.get()));
        }
        return info;
    }

    protected AudioInputDevice createAudioDevice(DeviceInformation info, AudioStream stream) {
        // With device id "abc", the audio id is "abc:audio:1" and its stream id becomes
        // "abc:audio:1:stream:1".
        String deviceId = String.format("%s:audio:1", info.getId());
        String deviceName = buildAudioDeviceName(info, 1, 1);
        PanasonicAudioInputDevice.Builder builder = PanasonicAudioInputDevice.newBuilder().withId(deviceId)
                .withName(deviceName).withNumberOfChannels(1).withType(AudioInputDevice.Type.MIC)
                .withAudioStream(stream);

        // A disabled stream still produces a device, but one without an RTSP data source.
        if(stream.isEnabled()) {
            builder.add(RtspAudioDataSource.builder()
                    .withCredentials(getContext().getCredentials())
                    .withId(String.format("%s:stream:1", deviceId))
                    .withUnicastRtspEndpoint(stream.getRtspUri())
                    .withTransportPreference(TransportPreference.UNICAST)
                    .build());
        }

        return builder.build();
    }

    protected void configureEventing(EventReceiver receiver, String cameraId) {
        EventingManager manager = null;
        try {
            // Picks the local address used to reach the device, so the device can send
            // notifications back to it.
            InetAddress localAddr = getContext().getLocalIpAddress(getContext().getIpAddress());
            manager = new EventingManager(getDeviceInformation().getId(), cameraId, receiver, getContext(), this.configuration.get(), localAddr, client);
            // When enableEventingSupport returns false, the manager is dropped without stop and
            // eventingManager is left as it was.
            if (manager.enableEventingSupport()) {
                eventingManager = Optional.of(manager);
            }

        } catch (Exception e) {
            // Stops a partly set-up manager so it does not keep running after an exception.
            if (manager != null) manager.stop();
            LOG.warn("Eventing disabled error occurred configuring event notifications, reason: {}", e.getMessage());
        }
    }

    @Override
    protected DeviceInformation doRefresh() throws DeviceNotAvailableException {
        // Device info is fetched fresh here, while the client's capability snapshot stays as it
        // was loaded at initialize.
        DeviceData data = client.getDeviceData();
        DeviceInformation info = data.getDeviceInformation();
        Optional<AudioStream> audioStream = data.getAudioStream();

        //refresh all children after the client
        cameras.forEach(c -> c.refresh(data));
        // Only a change in the enabled flag triggers a rebuild. An audio stream that appears while
        // audioInput is empty is not added, and one that disappears leaves the old device in
        // place.
        if (audioInput.isPresent() && audioStream.isPresent()) {
            if (audioStream.get().isEnabled() != audioInput.get().isEnabled()) {
                LOG.info("Detected state change for audio input (old={}, new={})", audioInput.get().isEnabled(), audioStream.get().isEnabled());
                audioInput = Optional.of(createAudioDevice(info, audioStream.get()));
            }
        }
        return info;
    }

    @Override
    protected void shutdown() {
        // Stopping runs inside Suppressor; the eventingManager field is not cleared here.
        Suppressor.start().doSuppressed(() -> {
            if(eventingManager.isPresent()) eventingManager.get().stop();
        }).finish();
    }

    @Override
    public ImmutableList<AlarmInput> getAlarmInputs() {
        //cam does not support auto discovery of alarm inputs
        //cam supports discovery of the total number of alarm inputs
        return ImmutableList.of();
    }

    @Override
    public ImmutableList<RelayOutput> getRelayOutputs() {
        //cam does not support auto discovery of relay outputs
        //cam supports discovery of the total number of relay outputs
        return ImmutableList.of();
    }

    /**
     * Every call throws UnsupportedOperationException, whatever the relay id.
     */
    @Override
    public void setRelayOutputState(String relayId, IOState state) throws NoSuchRelayException {
        //cam does not support setting state of relay outputs

        throw new UnsupportedOperationException();
    }



}
