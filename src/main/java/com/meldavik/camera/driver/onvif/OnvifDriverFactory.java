/*
 * An OSGi component that probes whether an address or a WS-Discovery result is an ONVIF device and
 * then builds an OnvifDeviceDriver for it. supportsDevice creates an OnvifService, measures the
 * device clock offset and stores both in thread-locals. getDriver on the same thread reuses them
 * when the address matches, otherwise probes again, and always clears them afterwards. The
 * expected order is therefore supportsDevice followed by getDriver on one thread. start() must run
 * first because it creates the shared HTTP client and the configuration, and stop() closes that
 * client.
 */
package com.meldavik.camera.driver.onvif;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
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
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.camera.driver.core.BaseDeviceDriver;
import com.meldavik.camera.driver.core.BaseDeviceDriverFactory;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.meldavik.camera.onvif.soap.ExceptionUtil;
import com.meldavik.camera.onvif.soap.OnvifHandshakeHelper;
import com.meldavik.camera.onvif.soap.OnvifService;
import com.meldavik.vms.discovery.onvif.ONVIFDiscoveredDeviceInfo;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.ws.rs.client.Client;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true, service = DeviceDriverFactory.class)
public class OnvifDriverFactory extends BaseDeviceDriverFactory {
    private static final Logger LOG = LoggerFactory.getLogger(OnvifDriverFactory.class);

    /**
     * Both fields are set in start() and stay null until the component is activated.
     */
    private OnvifDriverConfiguration config;
    private Client jaxRsClient;

    // Per-thread handshake state carried from supportsDevice() to getDriver()
    private ThreadLocal<Optional<OnvifService>> deviceClient = ThreadLocal.withInitial(Optional::empty);
    /**
     * The AtomicInteger stored here is the same object passed to the OnvifService, and getDriver
     * hands it to the driver, so the service and the driver read one shared offset value.
     */
    private ThreadLocal<Optional<AtomicInteger>> timeOffset = ThreadLocal.withInitial(Optional::empty);

    /**
     * OSGi injects the environment through this reference; the discovery probe reads the host IP
     * from it.
     */
    @Reference
    @Override
    public void setDriverEnvironment(DriverEnvironment driverEnvironment) {
        super.setDriverEnvironment(driverEnvironment);
    }

    /**
     * The fallback handed to ConfigUtil carries the bundled vendor map and the Builder defaults
     * for the other three settings.
     */
    static OnvifDriverConfig readConfig() {
        OnvifDriverConfig defaultConfig = OnvifDriverConfig.builder()
                .vendorConfig(getEmbeddedVendorConfig())
                .build();

        return ConfigUtil.readConfig(OnvifDriverFactory.class.getName(), OnvifDriverConfig.class, defaultConfig);
    }

    /**
     * Any failure to open, read or parse the bundled resource, including a missing file, is logged
     * as a warning and yields an empty map, so activation still proceeds.
     */
    public static Map<String, OnvifVendorConfig> getEmbeddedVendorConfig() {
        try {
            ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();
            JavaType type = TypeFactory.defaultInstance().constructMapType(Map.class, String.class, OnvifVendorConfig.class);
            InputStream cfgStream = OnvifDriverFactory.class.getClassLoader().getResourceAsStream("KnownVendorsConfig.json");
            return mapper.readValue(cfgStream, type);
        } catch (Exception ex) {
            LOG.warn("Failed to load standard vendor config", ex);
            return Collections.emptyMap();
        }
    }

    @Activate
    public void start() {
        start(readConfig());
    }

    /**
     * Takes the config directly instead of through ConfigUtil. It rebuilds the vendor wrapper and
     * creates the HTTP client that every OnvifService and driver from this factory shares.
     */
    public void start(OnvifDriverConfig driverConfig) {
        this.config = new OnvifDriverConfiguration(driverConfig);

        this.jaxRsClient = HttpClientUtil.newBuilder()
                .connectionPoolLimits(20, Integer.MAX_VALUE)
                .withCookiesDisabled()
                .withHttpAuthentication()
                .build();
    }

    @Deactivate
    public void stop() {
        jaxRsClient.close();
    }

    /**
     * Asking the device for its clock offset is the probe itself: any reply means ONVIF.
     */
    @Override
    public boolean supportsDevice(InetAddress address, Optional<Credentials> credentials) {
        try {
            LOG.info("Supports device {}?", address.getHostAddress());
            String endpoint = OnvifHandshakeHelper.getEndpointOrDefault(address);
            AtomicInteger deviceTimeOffset = new AtomicInteger();
            OnvifService deviceService = new OnvifService(jaxRsClient, URI.create(endpoint), credentials, deviceTimeOffset);
            // The service is stored before the offset call. On an authorization failure the
            // service therefore stays stored while the offset slot is not filled, and getDriver
            // then probes again.
            deviceClient.set(Optional.of(deviceService));
            deviceTimeOffset.set(OnvifHandshakeHelper.calculateDeviceTimeOffset(deviceService));
            timeOffset.set(Optional.of(deviceTimeOffset));
            LOG.info("Successfully communicated with ONVIF device at '{}'", endpoint);
            return true;
        } catch (Exception e) {
            DriverException ex = ExceptionUtil.toProperException(e);
            if (ex instanceof UnAuthorizedException) {
                // An authorization failure still proves an ONVIF endpoint answered, so it counts
                // as supported and the thread-locals are left as they are.
                return true;
            }
            // Any other failure clears both slots so this probe leaves nothing for a later
            // getDriver on this thread.
            timeOffset.remove();
            deviceClient.remove();
            LOG.info("Unable to make getSystemDateAndTime() call, most likely not an ONVIF device");
            return false;
        }
    }

    @Override
    public boolean supportsDevice(DiscoveredDevice device, Optional<Credentials> credentials) {
        LOG.info("Supports device {}?", device.getIp());
        // Only WS-Discovery results are examined; a device found by any other protocol returns
        // false.
        if (device.getDiscoveryProtocol() == DiscoveredDevice.DiscoveryProtocolType.ONVIF_WS_DISCOVERY) {
            // The address family wanted from the discovery addresses follows the family of the
            // host's own IP.
            boolean preferIpv4 = this.driverEnvironment.getHostIp() instanceof Inet4Address;
            ONVIFDiscoveredDeviceInfo discoveryInfo = (ONVIFDiscoveredDeviceInfo) device;
            Optional<URI> endpoint = Optional.empty();
            for (URI xAddr : discoveryInfo.getXAddrs()) {
                //Reject link-local address
                if (xAddr.getHost().startsWith("169.254")) {
                    continue;
                }

                if (!xAddr.getScheme().equals("http")) {
                    continue;
                }

                InetAddress address;
                try {
                    address = InetAddress.getByName(xAddr.getHost());
                    if (preferIpv4) {
                        if (address instanceof Inet4Address) {
                            LOG.info("IPv4 address recieved {}", device.getIp());
                            endpoint = Optional.of(xAddr);
                            break;
                        }
                    } else {
                        if (address instanceof Inet6Address) {
                            LOG.info("IPv6 address recieved {}", device.getIp());
                            endpoint = Optional.of(xAddr);
                            break;
                        }
                    }
                } catch (IOException e) {
                    // A host that cannot be resolved (UnknownHostException is an IOException) just
                    // moves the loop to the next address.
                    continue;
                }
            }

            try {
                // With no usable address it returns false before any SOAP request is sent.
                if (!endpoint.isPresent()) {
                    return false;
                }
                AtomicInteger deviceTimeOffset = new AtomicInteger();
                OnvifService client = new OnvifService(jaxRsClient, endpoint.get(), credentials, deviceTimeOffset);
                deviceClient.set(Optional.of(client));
                deviceTimeOffset.set(OnvifHandshakeHelper.calculateDeviceTimeOffset(client));
                timeOffset.set(Optional.of(deviceTimeOffset));
                LOG.info("Successfully communicated with ONVIF device at '{}'", endpoint);
                return true;
            } catch (Exception e) {
                DriverException ex = ExceptionUtil.toProperException(e);
                if (ex instanceof UnAuthorizedException) {
                    return true;
                }
                timeOffset.remove();
                deviceClient.remove();
                LOG.warn("Unable to make {}/getSystemDateAndTime() call, most likely not an ONVIF device", endpoint.get());
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean canCreateDriver(UUID deviceDriverId) {
        // Only the ONVIF driver's own id is accepted.
        return deviceDriverId.equals(OnvifDeviceDriver.ID);
    }

    @Override
    public BaseDeviceDriver getDriver(InetAddress address, Optional<Credentials> credentials) throws DeviceNotSupportedException {
        try {
            // Stored state is reused only if both slots are filled and the stored endpoint host
            // resolves to the requested address; otherwise the device is probed again here.
            Optional<OnvifService> deviceService = deviceClient.get();
            Optional<AtomicInteger> deviceTimeOffset = timeOffset.get();
            if (!deviceService.isPresent() || !deviceTimeOffset.isPresent()
                    || !address.equals(InetAddress.getByName(deviceService.get().getServiceEndpoint().getHost()))) {
                if (!supportsDevice(address, credentials)) {
                    throw new DeviceNotSupportedException();
                }
                // Both values are re-read because the probe replaced the thread-local contents.
                deviceService = deviceClient.get();
                deviceTimeOffset = timeOffset.get();
            }
            return new OnvifDeviceDriver(config, deviceService.get(), address, credentials, deviceTimeOffset, jaxRsClient);
        } catch (Exception e) {
            // Every failure, including an unsupported device, is passed through ExceptionUtil,
            // logged, and thrown as the converted exception.
            DriverException ex = ExceptionUtil.toProperException(e);
            LOG.error("Exception thrown while attempting to create ONVIF driver", ex);
            throw ex;
        } finally {
            // Runs on every outcome, so the next request on this thread starts without stale
            // handshake state.
            deviceClient.remove();
            timeOffset.remove();
        }
    }

    @Override
    public BaseDeviceDriver getDriver(DiscoveredDevice device, Optional<Credentials> credentials) throws DeviceNotSupportedException {
        try {
            Optional<OnvifService> deviceService = deviceClient.get();
            Optional<AtomicInteger> deviceTimeOffset = timeOffset.get();
            if (!deviceService.isPresent() || !deviceTimeOffset.isPresent()
                    || !device.getIp().equals(InetAddress.getByName(deviceService.get().getServiceEndpoint().getHost()))) {
                if (!supportsDevice(device, credentials)) {
                    throw new DeviceNotSupportedException();
                }
                deviceTimeOffset = timeOffset.get();
                deviceService = deviceClient.get();
            }

            // The driver is given the host of the endpoint actually contacted, which can differ
            // from the discovery IP.
            InetAddress addr = device.getIp();
            if (deviceService.isPresent()) {
                addr = InetAddress.getByName(deviceService.get().getServiceEndpoint().getHost());
            }

            return new OnvifDeviceDriver(config, deviceService.get(), addr, credentials, deviceTimeOffset, jaxRsClient);
        } catch (Exception e) {
            // Unlike the address variant, any failure here is wrapped as
            // DeviceNotSupportedException without logging.
            throw new DeviceNotSupportedException(e);
        } finally {
            deviceClient.remove();
            timeOffset.remove();
        }
    }

    @Override
    public ImmutableList<DriverDescription> getProvidedDriverDescriptions() {
        // Advertises one driver description, version 2, covering cameras from every ONVIF vendor
        // and model.
        DriverDescription desc = DriverDescription.builder()
                .driverId(OnvifDeviceDriver.ID)
                .driverVersion(2)
                .name("ONVIF Profile-S")
                .supportedDevices(ImmutableList.of(new DeviceDescription("ONVIF", "ALL", DeviceTypeEnum.CAMERA)))
                .build();

        return ImmutableList.<DriverDescription>builder()
                .add(desc)
                .build();
    }
}
