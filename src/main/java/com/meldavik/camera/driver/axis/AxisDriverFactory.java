/*
 * Registered as an OSGi DeviceDriverFactory, it decides whether an address or a UPnP-discovered
 * device is an Axis unit and creates AxisDeviceDriver instances. The JAX-RS client built in
 * activate and the subscription manager built when the driver environment is injected are shared
 * by every created driver. UPnP descriptions found during a support check are cached briefly so
 * the next getDriver call can reuse them.
 */
package com.meldavik.camera.driver.axis;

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
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.camera.driver.axis.event.api.AxisEventSubscriptionManager;
import com.meldavik.camera.driver.core.BaseDeviceDriver;
import com.meldavik.camera.driver.core.BaseDeviceDriverFactory;
import com.meldavik.camera.driver.util.Parameters;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfRootDevice;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.net.InetAddress;
import java.net.URI;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true, service = DeviceDriverFactory.class)
public class AxisDriverFactory extends BaseDeviceDriverFactory {
    private static final Logger LOG = LoggerFactory.getLogger(AxisDriverFactory.class);
    /**
     * Receives device event notifications at the callback URI registered with the driver
     * environment, and is removed again on deactivate.
     */
    private AxisHttpActionEventHandler httpHandler = new AxisHttpActionEventHandler();
    /**
     * Holds the UPnP description between supportsDevice and getDriver; entries expire one minute
     * after being written.
     */
    private Cache<InetAddress, DdfRootDevice> ddfCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.MINUTES).build();
    private AxisEventSubscriptionManager subscriptionManager;
    private Client jaxRsClient;

    @Activate
    public void activate() {
        jaxRsClient = HttpClientUtil.newBuilder().withHttpAuthentication().build();
    }

    @Deactivate
    public void deactivate() {
        // Unregistering and closing are guarded by null checks for parts that may never have been
        // set. The client close runs through the same Suppressor chain.
        Suppressor.start()
                  .conditionallyDoSuppressed(driverEnvironment != null, () -> driverEnvironment.unregisterWebServiceHandler(httpHandler))
                  .conditionallyDoSuppressed(subscriptionManager != null, () -> subscriptionManager.close())
                  .doSuppressed(() -> jaxRsClient.close())
                  .finish();
    }

    @Override
    @Reference
    public void setDriverEnvironment(DriverEnvironment driverEnvironment) {
        // The handler is registered first because its callback URI is what the subscription
        // manager gives devices, and the handler then needs the manager to dispatch incoming
        // notifications.
        URI callback = driverEnvironment.registerWebServiceHandler(httpHandler);
        this.subscriptionManager = new AxisEventSubscriptionManagerImpl(callback);
        this.httpHandler.setSubscriptionManager(subscriptionManager);
        super.setDriverEnvironment(driverEnvironment);
    }

    @Override
    public boolean supportsDevice(InetAddress addr, Optional<Credentials> creds) {
        LOG.info("Supports device {}?", addr.getHostAddress());
        try (VapixParamService device = new VapixParamService(addr, creds, jaxRsClient)) {
            Parameters params = device.getParameters(ImmutableList.<String>builder().add("Brand.Brand").build());
            return params.get("Brand.Brand").orElse("").equalsIgnoreCase("axis");

        } catch (UnAuthorizedException unauthorizedException) {
            LOG.warn("Not authorized to communicate to device at {}", addr.getHostAddress());
            // A device that rejects the credentials is still accepted, because it cannot be ruled
            // out.
            return true;
        } catch (Exception cause) {
            // Any other failure, such as an unreachable host or a bad reply, means the device is
            // not supported.
            LOG.info("Device at '{}' not supported, reason: {}", addr, cause.getMessage());
        }

        return false;
    }

    @Override
    public boolean supportsDevice(DiscoveredDevice discoveredDevice, Optional<Credentials> creds) {
        Optional<DdfRootDevice> ddf = supportsUPnPDevice(discoveredDevice, "axis", jaxRsClient);
        if (ddf.isPresent()) {
            // The description is kept so the getDriver call that usually follows need not fetch it
            // again.
            ddfCache.put(discoveredDevice.getIp(), ddf.get());
            return true;
        }

        return false;
    }

    @Override
    public boolean canCreateDriver(UUID deviceDriverId) {
        return deviceDriverId.equals(AxisDeviceDriver.ID);
    }

    @Override
    public BaseDeviceDriver getDriver(InetAddress addr, Optional<Credentials> creds) throws DeviceNotSupportedException {
        return new AxisDeviceDriver(addr, creds, subscriptionManager, jaxRsClient);
    }

    @Override
    public BaseDeviceDriver getDriver(DiscoveredDevice discoveredDevice, Optional<Credentials> creds) throws DeviceNotSupportedException {
        try {
            // A cached description skips the second UPnP check. The finally block drops the entry
            // even when an exception is thrown, so each description serves at most one driver.
            if (ddfCache.getIfPresent(discoveredDevice.getIp()) != null || supportsDevice(discoveredDevice, creds)) {
                return new AxisDeviceDriver(discoveredDevice, ddfCache.getIfPresent(discoveredDevice.getIp()), creds, subscriptionManager, jaxRsClient);
            }

            throw new DeviceNotSupportedException();
        } finally {
            ddfCache.invalidate(discoveredDevice.getIp());
        }
    }

    @Override
    public ImmutableList<DriverDescription> getProvidedDriverDescriptions() {
        // One driver description covers both cameras and encoders, using the same vendor and model
        // text for each.
        String vendor = AxisDeviceDriver.FRIENDLY_NAME;
        String models = "Devices supporting Vapix version 3.";

        return ImmutableList.of(DriverDescription.builder().driverId(AxisDeviceDriver.ID)
                                                 .driverVersion(AxisDeviceDriver.VERSION)
                                                 .name(AxisDeviceDriver.FRIENDLY_NAME)
                                                 .supportedDevices(ImmutableList.of(
                                                                                        new DeviceDescription(vendor, models, DeviceTypeEnum.CAMERA),
                                                                                        new DeviceDescription(vendor, models, DeviceTypeEnum.ENCODER)))
                                                 .build());
    }
}
