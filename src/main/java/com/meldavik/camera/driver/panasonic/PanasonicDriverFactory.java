/*
 * Decides whether a device, given by address or found by discovery, can be driven as a Panasonic
 * camera, and builds PanasonicDeviceDriver instances for it. Activation stores the configuration
 * and builds one JAX-RS client that every probe and every driver shares; deactivation closes that
 * client. Configuration changes replace the stored value and are posted on an EventBus, which only
 * drivers built from a plain address are registered with. Discovery probing caches the UPnP root
 * device per IP for one minute so that getDriver can reuse it, and getDriver always drops that
 * entry afterwards.
 */
package com.meldavik.camera.driver.panasonic;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDescription;
import com.meldavik.camera.driver.api.DeviceDriverFactory;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.core.BaseDeviceDriver;
import com.meldavik.camera.driver.core.BaseDeviceDriverFactory;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfRootDevice;

import java.net.InetAddress;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.client.Client;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.metatype.annotations.Designate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component (immediate=true, configurationPolicy=ConfigurationPolicy.REQUIRE, service=DeviceDriverFactory.class)
@Designate(ocd = com.meldavik.camera.driver.panasonic.Configuration.class)
public class PanasonicDriverFactory extends BaseDeviceDriverFactory {
    private static final Logger LOG = LoggerFactory.getLogger(PanasonicDriverFactory.class);

    // Null until activate runs, so getDriver needs activation first; the AtomicReference lets
    // update swap the value while other threads read it in getDriver.
    private AtomicReference<Configuration> configuration;
    // Each driver registered in getDriver(InetAddress, ...) receives the Configuration object that
    // update posts, through whatever subscriber methods the driver declares.
    private EventBus eventBus;
    // Entries expire one minute after being written, so a getDriver call made later than that
    // probes the device again.
    private Cache<InetAddress, DdfRootDevice> ddfCache;
    private Client jaxRsClient;

    public PanasonicDriverFactory() {
        super();
        eventBus = new EventBus();
        ddfCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build();
    }

    @Override
    @Reference
    public void setDriverEnvironment(DriverEnvironment driverEnvironment) {
        super.setDriverEnvironment(driverEnvironment);
    }

    @Activate
    public void activate(Configuration config) {
        configuration = new AtomicReference<>(config);
        // The client is built with HTTP authentication support and is handed to every
        // PanasonicClient and driver this factory creates.
        jaxRsClient = HttpClientUtil.newBuilder().withHttpAuthentication().build();
    }

    @Deactivate
    public void deactivate() {
        jaxRsClient.close();
    }

    @Modified
    public void update(Configuration config) {
        configuration.set(config);
        // The new value is stored before it is posted, so a driver reading the factory state while
        // handling the event already sees it.
        eventBus.post(config);
    }

    @Override
    public boolean supportsDevice(InetAddress address, Optional<Credentials> credentials) {
        LOG.info("Supports device {}?", address.getHostAddress());
        // Creating the client succeeds only for a reachable Panasonic device
        try (PanasonicClient client = new PanasonicClient(address, credentials, jaxRsClient)) {
            return true;
        }
        catch (Exception ex) {
            LOG.debug("Device at '{}', is not supported by the Panasonic driver", address.getHostAddress());
            return false;
        }
    }

    @Override
    public boolean supportsDevice(DiscoveredDevice device, Optional<Credentials> credentials) {
        // The base-class helper is asked to match the discovered device against "panasonic"; a hit
        // is cached by IP so that getDriver(DiscoveredDevice, ...) can skip a second fetch.
        Optional<DdfRootDevice> ddf = supportsUPnPDevice(device, "panasonic", jaxRsClient);
        if (ddf.isPresent()) {
            ddfCache.put(device.getIp(), ddf.get());
            return true;
        }
        return false;
    }

    @Override
    public boolean canCreateDriver(UUID deviceDriverId) {
        return PanasonicDeviceDriver.ID.equals(deviceDriverId);
    }

    @Override
    public BaseDeviceDriver getDriver(InetAddress address, Optional<Credentials> credentials) throws DeviceNotSupportedException {
        PanasonicDeviceDriver driver = new PanasonicDeviceDriver(address, credentials, configuration.get(), jaxRsClient);
        // Only this overload subscribes the driver to configuration updates; drivers built from a
        // discovered device are not registered.
        eventBus.register(driver);
        return driver;
    }

    @Override
    public BaseDeviceDriver getDriver(DiscoveredDevice device, Optional<Credentials> credentials) throws DeviceNotSupportedException {
        try {
            // A cache miss triggers a fresh probe, which fills the cache on success; if the probe
            // also fails, the device is rejected.
            if ((ddfCache.getIfPresent(device.getIp()) == null) && !supportsDevice(device, credentials)) {
                throw new DeviceNotSupportedException();
            }

            InetAddress addr = device.getIp();
            return new PanasonicDeviceDriver(ddfCache.getIfPresent(addr), addr, credentials, configuration.get(), jaxRsClient);
        }
        finally {
            // Runs on success and on failure, so the next call for this IP always starts from a
            // fresh probe.
            ddfCache.invalidate(device.getIp());
        }
    }

    @Override
    public ImmutableList<DriverDescription> getProvidedDriverDescriptions() {
        ImmutableList<DeviceDescription> supportedDevices = ImmutableList.of(new DeviceDescription("Panasonic", "ANY", DeviceTypeEnum.CAMERA));
        // Publishes a single driver, version 2, covering any Panasonic camera model.
        return ImmutableList.of(DriverDescription.builder().driverId(PanasonicDeviceDriver.ID).driverVersion(2).name("Panasonic").supportedDevices(supportedDevices).build());
    }
}
