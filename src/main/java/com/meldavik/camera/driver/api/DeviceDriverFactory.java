package com.meldavik.camera.driver.api;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;

import java.net.InetAddress;
import java.util.Optional;
import java.util.UUID;

/**
 * Creates drivers for discovered or addressed devices. Each getDeviceDriver overload may fail in
 * two ways: it may return null, or it may throw DeviceNotSupportedException. The driver-id
 * overload can also throw DriverNotFoundException, so callers must handle every case.
 * setDriverEnvironment supplies the context the drivers run in.
 */
public interface DeviceDriverFactory
{

   /**
    * @param environment - the context for which the driver is running.
    */
   void setDriverEnvironment(DriverEnvironment environment);
   
   /**
    * Determines if a sample video stream is supported by one 
    * of the instances managed by the DeviceDriverFactory.
    * 
    * A common use for this method is attempt to discover 
    * devices that are visible on the network when custom streams 
    * have been registered as "on-demand".
    * 
    * @param ip the IP address of the device
    * @param credentials for the device
    * @return true if the device is supported
    */
   boolean supportsDevice(InetAddress ip, Optional<Credentials> credentials);

   /**
    * @param discoveredDevice
    * @param credentials
    * @return true if the device is supported
    */
   boolean supportsDevice(
      DiscoveredDevice discoveredDevice, Optional<Credentials> credentials);

   /**
    * @param driverId
    * @return true if a driver with the given id can be created
    */
   boolean canCreateDriver(UUID driverId);

   /**
    * Returns an instance of a DeviceDriver for the specified inet address
    * and credentials.
    * 
    * Return null if the DeviceDriverFactory is unable to create the driver.
    * 
    * @param ip - the IP address
    * @param credentials - the credentials for the device
    * 
    * @throws DeviceNotSupportedException
    */
   DeviceDriver getDeviceDriver(InetAddress ip, Optional<Credentials> credentials)
      throws DeviceNotSupportedException;

   /**
    * Returns an instance of a DeviceDriver for the specified discovered device
    * and credentials.
    * 
    * Return null if the DeviceDriverFactory is unable to create the driver.
    * 
    * @param discoveredDevice - the previously discovered device
    * @param credentials - the credentials for the device
    * @throws DeviceNotSupportedException
    */
   DeviceDriver getDeviceDriver(DiscoveredDevice discoveredDevice, Optional<Credentials> credentials)
      throws DeviceNotSupportedException;

   /**
    * Returns an instance of a DeviceDriver for the specified driver id, IP address
    * and credentials.
    * 
    * Return null if the DeviceDriverFactory is unable to create the driver.
    * 
    * @param driverId
    * @param ipAddress - the IP address for the device
    * @param credentials - the credentials for the device
    * 
    * @throws DriverNotFoundException
    * @throws DeviceNotSupportedException
    */
   DeviceDriver getDeviceDriver(UUID driverId, InetAddress ipAddress,
      Optional<Credentials> credentials)
         throws DriverNotFoundException, DeviceNotSupportedException;
   
   /**
    * Returns an ImmutableList of the Driver Descriptions that this Driver Factory can provide.
    * 
    * @return the list of the descriptions
    */
   ImmutableList<DriverDescription> getProvidedDriverDescriptions();
}
