/*
 * Fake device driver built around one host address. The constructor derives stable ids from that
 * address, wraps the given video source in a single FakeCameraDriver and, when an audio source is
 * given, wraps it in a single one-channel FakeAudioInputDevice. Event subscription is forwarded to
 * an optional FakeEventSource, and the receiver is also kept locally so getEventReceiver can
 * report it; close() stops that event source. Status queries report online and authenticated,
 * alarm and relay lists are empty and several control calls do nothing. User, time, NTP, firmware,
 * reboot, backup and restore operations throw UnsupportedOperationException.
 */
package com.meldavik.camera.driver.fake;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.AlarmInput;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DateTimeSource;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.FileAttachment;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.NtpInformation;
import com.meldavik.camera.driver.api.RelayOutput;
import com.meldavik.camera.driver.api.SystemDateTime;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.User;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.NoSuchRelayException;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FakeDeviceDriver implements DeviceDriver {

  private static final Logger LOG = LoggerFactory.getLogger(FakeDeviceDriver.class);
  private final String deviceId;
  public static final String FRIENDLY_NAME = "FakeDriver";
  public static final int VERSION = 1;
  /**
   * Supplied by the caller and returned unchanged; unlike deviceId, it is not derived from the
   * address.
   */
  private final UUID driverId;

  private final InetAddress ipAddress;
  private ImmutableList<CameraDevice> cameraList;
  private ImmutableList<AudioInputDevice> audioInputDeviceList;
  private String deviceName;
  /**
   * Empty when the device has no event source; subscribe and unsubscribe then only update
   * receiverOpt, and close does nothing.
   */
  private Optional<FakeEventSource> fakeEventSource;
  /**
   * Starts empty and mirrors the last receiver passed to subscribeForEvents.
   */
  private Optional<EventReceiver> receiverOpt = Optional.empty();

  FakeDeviceDriver(
      UUID driverId,
      InetAddress hostAddress,
      Optional<FakeEventSource> fakeEventSource,
      FakeVideoDataSource fakeVideoDataSource,
      FakeAudioDataSource fakeAudioDataSource) {
    // The textual address seeds every id, so the same address yields the same device, camera and
    // microphone ids each time.
    String hostAddressAsString = hostAddress.getHostAddress();
    this.deviceId = idFromIp(hostAddressAsString);

    // The suffixes keep the camera and microphone ids distinct from each other and from deviceId,
    // while each stays fixed per address.
    String cameraId = idFromIp(hostAddressAsString + ":camera");
    String microphoneId = idFromIp(hostAddressAsString + ":microphone");

    this.deviceName = "Fake Device at " + hostAddressAsString;

    this.driverId = driverId;
    this.cameraList = ImmutableList.of(new FakeCameraDriver(cameraId, fakeVideoDataSource));
    // A null audio source means no microphone, and the audio device list stays empty.
    if (fakeAudioDataSource != null) {
      this.audioInputDeviceList =
          ImmutableList.of(
              new FakeAudioInputDevice(
                  FakeAudioInputDevice.newBuilder()
                      .add(fakeAudioDataSource)
                      .withId(microphoneId)
                      .withNumberOfChannels(1)
                      .withName(deviceName)));
    } else {
      this.audioInputDeviceList = ImmutableList.of();
    }
    this.fakeEventSource = fakeEventSource;
    this.ipAddress = hostAddress;
  }

  /**
   * Prefixes "uuid:" to a name-based UUID of the UTF-8 bytes, so equal strings always give equal
   * ids; a null ip throws NullPointerException.
   */
  static String idFromIp(String ip) {
    return "uuid:" + UUID.nameUUIDFromBytes(ip.getBytes(StandardCharsets.UTF_8)).toString();
  }

  @Override
  public UUID getDriverId() {
    return driverId;
  }

  @Override
  public int getDriverVersion() {
    return VERSION;
  }

  @Override
  public DeviceInformation getDeviceInformation() {
    // Built fresh on each call from constant vendor, model and firmware strings plus the id and
    // name set in the constructor.
    return DeviceInformation.builder()
        .withVendor("Fakey McFake")
        .withModelNumber("Faker9000")
        .withDeviceType(DeviceTypeEnum.CAMERA)
        .withFirmwareVersion("1.0")
        .withId(deviceId)
        .withFriendlyName(deviceName)
        .build();
  }

  @Override
  public boolean isOnline() {
    return true;
  }

  @Override
  public ImmutableList<CameraDevice> getCameraDevices() {
    return cameraList;
  }

  @Override
  public ImmutableList<AlarmInput> getAlarmInputs() {
    return ImmutableList.of();
  }

  @Override
  public ImmutableList<RelayOutput> getRelayOutputs() {
    return ImmutableList.of();
  }

  @Override
  public void setRelayOutputState(String relayOutputId, IOState newState)
      throws NoSuchRelayException {}

  @Override
  public void setTransportPreference(TransportPreference dataPreference) {}

  @Override
  public void refresh() throws DriverException {}

  @Override
  public void updateOnlineStatus() throws DriverException {}

  @Override
  public boolean isAuthenticated() {
    return true;
  }

  @Override
  public void subscribeForEvents(EventReceiver receiver) {
    LOG.debug("Susbcribing for events {}", receiver);
    // The receiver goes to the event source even when it is null; receiverOpt then stores it only
    // if it is non-null.
    this.fakeEventSource.ifPresent(src -> src.setEventReceiver(receiver));
    receiverOpt = Optional.ofNullable(receiver);
  }

  @Override
  public void unsubscribeFromEvents() {
    LOG.debug("Unsusbcribing from events {}", receiverOpt.orElse(null));
    // Passing null to the event source detaches its receiver.
    this.fakeEventSource.ifPresent(src -> src.setEventReceiver(null));
    receiverOpt = Optional.empty();
  }

  @Override
  public Optional<EventReceiver> getEventReceiver() {
    LOG.debug("Returning receiver {}", receiverOpt.orElse(null));
    return receiverOpt;
  }

  @Override
  public void init() {}

  @Override
  public void close() {
    // Only the event source is stopped; the camera and audio sources are not stopped here.
    if (fakeEventSource.isPresent()) {
      fakeEventSource.get().stopAsync();
    }
  }

  @Override
  public ImmutableList<AudioInputDevice> getAudioInputDevices() {
    return audioInputDeviceList;
  }

  @Override
  public void updateUsers(List<User> user) {
    throw new UnsupportedOperationException("Driver does not support this operatation ");
  }

  @Override
  public void createUsers(List<User> user) {
    throw new UnsupportedOperationException("Driver does not support this operatation ");
  }

  @Override
  public void deleteUsers(List<String> userName) {
    throw new UnsupportedOperationException("Driver does not support this operatation ");
  }

  @Override
  public List<User> getUsers() {
    throw new UnsupportedOperationException("Driver does not support this operatation ");
  }

  @Override
  public Optional<NtpInformation> getNTPSettings() {
    throw new UnsupportedOperationException("Driver does not support this operatation ");
  }

  @Override
  public void setNTPSettings(NtpInformation information) {
    throw new UnsupportedOperationException("Driver does not support this operatation ");
  }

  @Override
  public SystemDateTime getSystemDateTime() {
    throw new UnsupportedOperationException("Driver does not support this operatation ");
  }

  @Override
  public void setSystemDateTime(
      DateTimeSource dateTimeSource,
      boolean automaticDstEnable,
      Optional<LocalDateTime> currentDateTimeUtcOpt,
      Optional<String> timeZoneNameOpt) {
    throw new UnsupportedOperationException("Driver does not support this operatation ");
  }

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

  @Override
  public boolean isBackupSupported() {
    // Reports false, in line with getDeviceBackup and restore, which both throw.
    return false;
  }

  @Override
  public boolean restore(byte[] backup) {
    throw new UnsupportedOperationException("Driver does not support this operatation ");
  }

  @Override
  public InetAddress getIpAddress() {
    return this.ipAddress;
  }

}
