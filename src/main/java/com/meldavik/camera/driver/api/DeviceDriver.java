package com.meldavik.camera.driver.api;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.EventSubscriptionException;
import com.meldavik.camera.driver.api.exception.NoSuchRelayException;

import java.io.File;
import java.net.InetAddress;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.osgi.annotation.versioning.ProviderType;

/**
 * A {@code DeviceDriver} provides a shared connection between a service and
 * specific device.  The driver may provide one or more cameras for that 
 * device.
 * 
 */
@ProviderType
public interface DeviceDriver
{

   /**
    * Initialization call for the driver which will trigger
    * the driver to connect.
    * @throws DriverException
    */
   void init() throws DriverException;

   /**
    * Used to close the driver and cancel use.
    */
   void close();

   /**
    * Flag to indicate if the Device Driver is currently
    * online - connected and available to use.
    * 
    * @return true if online, false otherwise.
    */
   boolean isOnline();

   /**
    * Request to the driver to reconnect with the device
    * when necessary and refresh any local state.
    * 
    * @throws DriverException
    */
   void refresh() throws DriverException;

   /**
    * Request to the driver to only update the device online status. This will result either in device going online and
    * refresh being called, or the device going offline and close being called.
    */
   void updateOnlineStatus() throws DriverException;

   /**
    * Flag to determine if the driver is authenticated with the camera device or not.
    * 
    * @return true if the driver is authenticated with the camera device, false otherwise
    */
   boolean isAuthenticated();
   
   /**
    * This method is expected to return the service identifier of the bundle
    * that has been registered into the OSGi registry.
    * 
    * @return the service identifier of the bundle
    */
   UUID getDriverId();

   /**
    * This method is expected to return a numeric identifier representing
    * the version of this driver implementation.
    * 
    * @return the version of this driver implementation
    */
   int getDriverVersion();

   /**
    * Return the information associated with this device.
    * 
    * @return the device information
    */
   DeviceInformation getDeviceInformation();

   /**
    * Returns a list of all Camera Devices.
    * 
    * For devices that are disabled, the list will return the disabled devices as well.
    * 
    * @return the camera devices
    */
   ImmutableList<? extends CameraDevice> getCameraDevices();

   /**
    * Returns a list of all Audio inputs for the Codec or Recorder Devices.
    * 
    * For devices that are disabled, the list will return the disabled devices as well.
    * 
    * @return the audio input devices
    */
   ImmutableList<AudioInputDevice> getAudioInputDevices();

   /**
    * Returns a list of all alarm input devices supported by the device.
    * @return the alarm inputs
    */
   ImmutableList<AlarmInput> getAlarmInputs();

   /**
    * Returns a list of all relay outputs supported by the device.
    * @return the relay outputs
    */
   ImmutableList<RelayOutput> getRelayOutputs();

   /**
    * Sets the IOState of the Relay Output with the given id.
    * @param relayId the identifier of the relay to set
    * @param state the setting
    */
   void setRelayOutputState(String relayId, IOState state) throws NoSuchRelayException;
   
	/**
	 * Set an optional preference for how the DeviceDriver should communicate with the Device.
	 * @param preference the optional preference.  If none is set, then use the default implementation.
    *
	 */
	void setTransportPreference(TransportPreference preference);
	
   /**
    * Enables push event subscriptions with vendors who offer that ability. If the vendor does not provide push events, or
    * if the driver fails to subscribe for the events for some other reason, an exception will be thrown.
    * 
    * @param eventReceiver the event receiver which will receive pushed events from the device
    */
   void subscribeForEvents(EventReceiver eventReceiver) throws EventSubscriptionException;

   /**
    * Unsubscribes from any push events. Host will not receive any pushed events after calling this method.
    * 
    */
   void unsubscribeFromEvents();

   /**
    * Updates the list of users
    * 
    * @param userList
    */
   void updateUsers(List<User> userList);

   /**
    * Adds a list of users
    * 
    * @param userList
    */
   void createUsers(List<User> userList);

   /**
    * Deletes users provided in a list
    * 
    * @param userNameList
    */
   void deleteUsers(List<String> userNameList);

   /**
    * Returns a list of users
    * 
    * @return the users
    */
   List<User> getUsers();

   /**
    * Returns Edge Storage info for this device if this device has edge storage
    * 
    * Returns Optional.empty() if the device does not support edge storage and the developer should choose another means of
    * discovering this information
    * 
    * @return the edge storage, if any
    */
   default Optional<EdgeStorage> getEdgeStorage()
   {
      // By default no edge storage is reported, so drivers without it need not override this.
      // Callers must then find recordings another way.
      return Optional.empty();
   }

   /**
    * Returns NTP Settings, If the device is queried for the settings.
    * 
    * Optional.empty() if the device has not been queried or is not available.
    * 
    * @return the NTP settings, if any
    */
   Optional<NtpInformation> getNTPSettings();

   /**
    * Sets NTP Settings on the current device and it's driver.
    * 
    * @param ntpInformation The NTP Settings.
    */
   void setNTPSettings(NtpInformation ntpInformation);

   /**
    * Returns the System DateTime, If the device is queried for the DateTime
    * 
    * @return system date
    */
   SystemDateTime getSystemDateTime();

   /**
    * Sets the System DateTime on the Device
    * 
    * @param dateTimeType
    * @param dstFlag
    * @param localTime
    * @param timeZone in IANA format: http://www.iana.org/time-zones (containing just the time zone location city name or GMT +- offset). Example: "US/Pacific" or "GMT-08"
    */
   void setSystemDateTime(DateTimeSource dateTimeType, boolean dstFlag, Optional<LocalDateTime> localTime, Optional<String> timeZone);

   /**
    * Upgrade system's firmware with given file.
    * 
    * @param firmwareFile
    * @return boolean
    */
   boolean upgradeSystemFirmware(File firmwareFile);

   /**
    * A reboot request call on a device
    */
   void reboot();
   
   /**
    * Gets the device backup from the Device
    * @return File attachment
    */
   FileAttachment getDeviceBackup();
   
   /**
    * Is the device currently supported for backup and restore
    * @return True if the driver is supported
    */
   boolean isBackupSupported();
   
   /**
    * Used to restore the device configuration on the camera
    * @param backup The backup file
    * @return True if the restore is successful
    */
   boolean restore(final byte[] backup);
   
   /**
    * The IP address for the device.
    * 
    * @return the IP address
    */
   InetAddress getIpAddress();
   
   /**
    * @return the MAC address of the device, as its device information gives it
    */
   default String getMacAddress()
   {
      return getDeviceInformation().getMacAddress();
   }

   /**
    * @return the transport preference last set; DEFAULT unless the driver keeps one
    */
   default TransportPreference getTransportPreference()
   {
      return TransportPreference.DEFAULT;
   }

   /**
    * Hands the host's environment to a driver that needs it. Does nothing by default.
    *
    * @param environment the driver environment
    */
   default void setDriverEnvironment(DriverEnvironment environment)
   {
   }

   /**
    * @return the receiver events are pushed to, if a subscription is running; empty by default
    */
   default Optional<EventReceiver> getEventReceiver()
   {
      return Optional.empty();
   }

   /**
    * Defaults to empty, so callers must cope with a driver that does not report its credentials.
    */
   default Optional<Credentials> getCredentials() 
   {
      return Optional.empty();
   }
   
   /**
    * Providing a way to let the DeviceDriver know if any default credentials are being
    * attempted.
    * @return the default credentials - if any exists. Otherwise an empty optional.
    */
   default Optional<Credentials> getDefaultCredentials() 
   {
      // Empty unless a driver overrides this to report the default credentials it is trying.
      return Optional.empty();
   }

}
