/*
 * OSGi component that decides whether a device is a supported Hikvision camera and creates
 * HikvisionDeviceDriver instances for it. On activation it builds one HTTP client with
 * authentication and XML support, shared by every probe and every driver created, and closes it on
 * deactivation. Address-based probing reads device information and checks the API version and
 * device type. Discovery-based probing goes through the UPnP check and caches the returned root
 * description per IP for one minute, so a later getDriver call can use it without probing again.
 * The config passed to start is handed on to each driver.
 */
package com.meldavik.camera.driver.hikvision;

import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDescription;
import com.meldavik.camera.driver.api.DeviceDriverFactory;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.core.BaseDeviceDriver;
import com.meldavik.camera.driver.core.BaseDeviceDriverFactory;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.meldavik.camera.driver.util.http.ResponseUtil;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfRootDevice;

import java.net.InetAddress;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory that instantiates HikvisionDeviceDriver as needed.
 *
 */
@Component(immediate = true, service = DeviceDriverFactory.class)
@Designate(ocd = HikvisionDriverConfig.class)
public class HikvisionDriverFactory extends BaseDeviceDriverFactory {

    private static final Logger LOG = LoggerFactory.getLogger(HikvisionDriverFactory.class);

    /**
     * Compared by exact string equality, so a device reporting "2.0" passes while "2.1" is
     * rejected.
     */
    private static final String SUPPORTED_API_VERSION = "2.0";

    /**
     * Written by discovery-based supportsDevice and removed by getDriver; entries left unused
     * expire one minute after being written.
     */
    private Cache<InetAddress, DdfRootDevice> ddfCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build();

    private Client jaxRsClient;
    private HikvisionDriverConfig hikvisionDriverConfig;

    @Activate
    public void start(HikvisionDriverConfig hikvisionDriverConfig) {
        this.hikvisionDriverConfig = hikvisionDriverConfig;

        JacksonXmlModule xmlModule = new JacksonXmlModule();
        // Makes Jackson read and write lists without a wrapper element by default, so repeated XML
        // elements map directly onto list fields.
        xmlModule.setDefaultUseWrapper(false);

        // This single client lives for the factory's lifetime and is handed to every client and
        // driver created here.
        jaxRsClient = HttpClientUtil.newBuilder().withHttpAuthentication().withXmlSupport(xmlModule).build();
    }

    @Deactivate
    public void stop() {
        // Closing affects every driver created by this factory, since they all share this client.
        jaxRsClient.close();
    }

    @Override
    @Reference
    public void setDriverEnvironment(DriverEnvironment driverEnvironment) {
        super.setDriverEnvironment(driverEnvironment);
    }

    @Override
    public boolean supportsDevice(InetAddress address, Optional<Credentials> credentials) {
        LOG.info("Supports device {}?", address.getHostAddress());

        // Any failure, such as network, authentication or parsing, is converted by ResponseUtil,
        // logged, and turned into false instead of being thrown.
        try {
            HikvisionClient client = new HikvisionClient(address, credentials, jaxRsClient);
            DeviceInfo deviceInfo = client.getDeviceInfo();
            if (!deviceInfo.getApiVersion().equals(SUPPORTED_API_VERSION)) {
                LOG.info("Device not supported. Only version '{}' of the API is supported", SUPPORTED_API_VERSION);
                return false;
            }
            DeviceType deviceType = deviceInfo.getDeviceType();
            // Only these three camera types are accepted; any other reported type yields false.
            if (deviceType != DeviceType.IPCamera
                    && deviceType != DeviceType.IPDome
                    && deviceType != DeviceType.IPZoom) {
                LOG.info("Device type '{}' not supported, only camera devices are supported", deviceType);
                return false;
            }
            return true;

        } catch (Exception e) {
            DriverException driverException = ResponseUtil.toProperException(e);
            LOG.info("Device at '{}' not supported, reason: {}", address, driverException.getMessage());
            return false;
        }
    }

    @Override
    public boolean supportsDevice(final DiscoveredDevice device, final Optional<Credentials> credentials) {
        // Delegates to the base UPnP check with "hikvision" as the match term, which returns the
        // root description on a match.
        Optional<DdfRootDevice> supportedDevice = supportsUPnPDevice(device, "hikvision", jaxRsClient);
        if (supportedDevice.isPresent()) {
            // Keyed by IP so getDriver can build the driver from this description within the
            // cache's one-minute window.
            this.ddfCache.put(device.getIp(), supportedDevice.get());
            return true;
        }
        return false;
    }

    @Override
    public boolean canCreateDriver(UUID deviceDriverId) {
        return deviceDriverId.equals(HikvisionDeviceDriver.ID);
    }

    @Override
    public BaseDeviceDriver getDriver(InetAddress address, Optional<Credentials> credentials)
            throws DeviceNotSupportedException {
        // Probes the device over HTTP again, so the credentials must work at the moment the driver
        // is requested.
        if (supportsDevice(address, credentials)) {
            return new HikvisionDeviceDriver(address, credentials, jaxRsClient, hikvisionDriverConfig);
        }

        throw new DeviceNotSupportedException();
    }

    @Override
    public BaseDeviceDriver getDriver(DiscoveredDevice discoveredDevice,
                                      Optional<Credentials> credentials) throws DeviceNotSupportedException {
        try {
            // A cached description skips the re-probe; without one, discovery-based supportsDevice
            // runs and refills the cache on success.
            if (ddfCache.getIfPresent(discoveredDevice.getIp()) == null && !supportsDevice(discoveredDevice, credentials)) {
                throw new DeviceNotSupportedException();
            }

            InetAddress deviceHost = discoveredDevice.getIp();
            // Uses the discovery constructor, so the driver starts with model and serial taken
            // from the cached UPnP description.
            return new HikvisionDeviceDriver(ddfCache.getIfPresent(deviceHost), deviceHost, credentials,
                                             jaxRsClient, hikvisionDriverConfig);
        } finally {
            // Runs whether or not a driver was built, so each cached description serves at most
            // one getDriver call.
            ddfCache.invalidate(discoveredDevice.getIp());
        }
    }

    @Override
    public ImmutableList<DriverDescription> getProvidedDriverDescriptions() {
        // Publishes one description, reusing the driver's id and version constants so it matches
        // canCreateDriver.
        return ImmutableList.of(
                DriverDescription.builder()
                                 .driverId(HikvisionDeviceDriver.ID)
                                 .driverVersion(HikvisionDeviceDriver.VERSION)
                                 .name("Hikvision")
                                 .supportedDevices(ImmutableList.of(new DeviceDescription("Hikvision",
                                                                     "Devices supporting API version 2.0",
                                                                     DeviceTypeEnum.CAMERA)
                                 ))
                                 .build());
    }
}
