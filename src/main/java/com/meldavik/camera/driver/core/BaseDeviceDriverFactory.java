package com.meldavik.camera.driver.core;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceDriverFactory;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.DriverNotFoundException;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.util.UPnPDeviceDescriptionClient;
import com.meldavik.vms.discovery.ssdp.SSDPDiscoveredDeviceInfo;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfRootDevice;

import java.net.InetAddress;
import java.net.URI;
import java.util.Optional;
import java.util.UUID;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of {@link DeviceDriverFactory} that will provide common methods that all drivers will use
 */
public abstract class BaseDeviceDriverFactory implements DeviceDriverFactory {
    private static final Logger LOG = LoggerFactory.getLogger(BaseDeviceDriverFactory.class);
    /**
     * Passed to every driver the factory creates. Drivers created before setDriverEnvironment is
     * called receive null.
     */
    protected DriverEnvironment driverEnvironment;

    @Override
    public void setDriverEnvironment(DriverEnvironment driverEnvironment) {
        this.driverEnvironment = driverEnvironment;
    }

    /**
     * Subclasses should implement this method to create their individual drivers.<br/>
     * Be sure to handle any exceptions at this point and throw a {@link DeviceNotSupportedException} with
     * appropriate error details.<br/>
     * <br/>
     * Note: Factories should perform minimal work when creating a new instance of a {@link DeviceDriver}.
     * Most of the work should be implemented in
     * {@link com.meldavik.camera.driver.api.DeviceDriver#init()}
     * @param ipAddress IP address of the device.
     * @param creds credential information for a device. This lets the device know how to authenticate against and
     *              connect to the device.
     * @return
     * @throws DeviceNotSupportedException
     */
    public abstract BaseDeviceDriver getDriver(
            InetAddress ipAddress,
            Optional<Credentials> creds) throws DeviceNotSupportedException;

    /**
     * Subclasses should implement this method to create their individual drivers.<br/>
     * Be sure to handle any exceptions at this point and throw a {@link DeviceNotSupportedException} with
     * appropriate error details.<br/>
     * <br/>
     * Note: Factories should perform minimal work when creating a new instance of a {@link DeviceDriver}.
     * Most of the work should be implemented in
     * {@link com.meldavik.camera.driver.api.DeviceDriver#init()}
     * @param device {@link DiscoveredDevice}
     * @param creds credential information for a device. This lets the device know how to authenticate against and
     *              connect to the device.
     * @return
     * @throws DeviceNotSupportedException
     */
    public abstract BaseDeviceDriver getDriver(
            DiscoveredDevice device,
            Optional<Credentials> creds) throws DeviceNotSupportedException;

    @Override
    public DeviceDriver getDeviceDriver(InetAddress ipAddress, Optional<Credentials> creds) throws DeviceNotSupportedException {
        // Every driver gets the environment before it is returned.
        try {

            BaseDeviceDriver deviceDriver = getDriver(ipAddress, creds);
            deviceDriver.setDriverEnvironment(this.driverEnvironment);

            return deviceDriver;
        } catch (Exception e) {
            // A DeviceNotSupportedException passes through unchanged. Any other exception,
            // including runtime ones and failures in setDriverEnvironment, is wrapped, so callers
            // only ever see DeviceNotSupportedException.
            if (e instanceof  DeviceNotSupportedException) {
                throw e;
            }
            throw new DeviceNotSupportedException(e);
        }
    }

    @Override
    public DeviceDriver getDeviceDriver(DiscoveredDevice device, Optional<Credentials> creds) throws DeviceNotSupportedException {
        try {

            BaseDeviceDriver deviceDriver = getDriver(device, creds);
            deviceDriver.setDriverEnvironment(this.driverEnvironment);

            return deviceDriver;
        } catch (Exception e) {
            // Same rule as the address overload: DeviceNotSupportedException passes through
            // unchanged and anything else is wrapped.
            if (e instanceof  DeviceNotSupportedException) {
                throw e;
            }
            throw new DeviceNotSupportedException(e);
        }
    }

    /**
     * @see {@link DeviceDriverFactory#getDeviceDriver(UUID, InetAddress, Optional)}
     * for method details.
     */
    @Override
    public DeviceDriver getDeviceDriver(UUID deviceDriverId, InetAddress ipAddress,
                                        Optional<Credentials> creds)
            throws DriverNotFoundException, DeviceNotSupportedException {

        // The driver id is checked before the device is contacted. An unknown id gives
        // DriverNotFoundException, and ipAddress must be non-null to build that message.
        if (canCreateDriver(deviceDriverId)) {
            return getDeviceDriver(ipAddress, creds);
        } else {
            throw new DriverNotFoundException(String.format("Cannot create driver: '%s', for '%s'",
                    deviceDriverId, ipAddress.getHostAddress()));
        }
    }

    @Override
    public abstract ImmutableList<DriverDescription> getProvidedDriverDescriptions();

    /**
     * Check if a UPnP device is supported by this driver.  This method will query the device description xml for a
     * given device to check against.
     *
     * @param discoveredDevice Discovered device to check if driver supports.
     * @param manufacturerName The manufacturer name as a string for the drivers device.  This is used to check if
     *                         discovered device is supported.
     * @param client HTTP client for making network calls to devices.
     * @return
     */
    protected Optional<DdfRootDevice> supportsUPnPDevice(
            DiscoveredDevice discoveredDevice,
            String manufacturerName,
            Client client) {

        // Result is present only when the device description's manufacturer equals
        // manufacturerName, ignoring case. Every other outcome returns empty rather than throwing.
        if (discoveredDevice == null) {
            LOG.info("Discovered device is null, cannot determine support");
            return Optional.empty();
        }

        // Only SSDP devices are checked. The cast relies on SSDP-protocol devices being
        // SSDPDiscoveredDeviceInfo, and other protocols fall through to empty.
        if (discoveredDevice.getDiscoveryProtocol() == DiscoveredDevice.DiscoveryProtocolType.SSDP) {
            SSDPDiscoveredDeviceInfo ssdpDiscoveredDeviceInfo = (SSDPDiscoveredDeviceInfo) discoveredDevice;
            final URI deviceLocation = ssdpDiscoveredDeviceInfo.getLocation();

            if (deviceLocation == null) {
                LOG.info("Unable to check if device '{}' is supported, location URI is null",
                        discoveredDevice.getIp());

                return Optional.empty();
            }

            // try-with-resources closes the description client even when the fetch throws.
            try (UPnPDeviceDescriptionClient upnpClient =
                    new UPnPDeviceDescriptionClient(deviceLocation, client)) {
                DdfRootDevice rootDevice = upnpClient.getDeviceDescription();


                // A missing root, device element or manufacturer counts as unsupported.
                if (rootDevice != null && rootDevice.getDevice() != null) {
                    Optional<String> manufacturerFromDdf = rootDevice.getDevice().getManufacturer();

                    if (manufacturerFromDdf.isPresent() && manufacturerFromDdf.get().equalsIgnoreCase(manufacturerName)) {
                        return Optional.of(rootDevice);
                    }
                }

            } catch (Exception ex) {
                // Any failure, network or parsing, is logged at info level without the exception
                // and treated as unsupported.
                LOG.info("Receieved exception while checking support for '{}'", discoveredDevice.getIp());
            }
        }

        return Optional.empty();
    }
}
