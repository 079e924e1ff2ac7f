/*
 * Decides whether a network device is one this bundle can drive by downloading its UPnP device
 * description (Device.xml) and checking the first embedded device's type, then builds a
 * MeldavikDeviceDriver or DragonflyDeviceDriver for it. Both getDdf overloads share a static cache
 * keyed by resolved address, so a description fetched by supportsDevice is normally reused by the
 * getDeviceDriver call that follows it. Declarative Services binds the @Reference setters before
 * calling start, which needs env to register the firmware web handler and creates the HTTP client
 * that every driver shares; stop undoes both. Drivers can also be created by ID with no network
 * check.
 */
package com.meldavik.camera.driver.meldavik;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDescription;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceDriverFactory;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.DriverNotFoundException;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.meldavik.dragonfly.DragonflyDeviceDriver;
import com.meldavik.camera.driver.meldavik.firmware.SoftwareUpdateHandler;
import com.meldavik.camera.driver.meldavik.gena.GenaSubscriber;
import com.meldavik.camera.driver.util.UPnPDeviceDescriptionClient;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.meldavik.camera.driver.util.http.ResponseUtil;
import com.meldavik.vms.discovery.ssdp.SSDPDiscoveredDeviceInfo;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfDevice;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfRootDevice;
import com.meldavik.vms.util.network.UriUtil;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;

import org.apache.commons.lang3.tuple.Pair;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
public class MeldavikDriverFactory implements DeviceDriverFactory {
    private static final Logger LOG = LoggerFactory.getLogger(MeldavikDriverFactory.class);

    /**
     * Static, so shared by every instance of the factory. It holds at most 100 entries, each
     * dropped one minute after it was written, so a device whose description changes is fetched
     * again after that minute. The value keeps the description together with the URI it came from,
     * whose port becomes the driver's port in getDeviceDriver.
     */
    private static Cache<InetAddress, Pair<DdfRootDevice,URI>> ddfCache  =
        CacheBuilder.newBuilder()
            .maximumSize(100)
            .expireAfterWrite(1, TimeUnit.MINUTES)
            .build();

    private MeldavikDriverConfig meldavikDriverConfig;
    private DriverEnvironment env;
    private GenaSubscriber genaSubscriber;
    /**
     * Address of the firmware web handler, as returned by env in start; handed to every driver
     * this factory builds.
     */
    private URI firmwareUpgradeURI;
    private SoftwareUpdateHandler softwareUpdateHandler;
    /**
     * One client for the whole factory, passed to getDdf and to each driver, and closed in stop.
     */
    private Client jaxRsClient;

    /**
     * The default config sets only the bundled model quirks; every other field is whatever
     * MeldavikDriverConfig's builder gives it.
     */
    static MeldavikDriverConfig readConfig() {
        Map<String, MeldavikModelQuirks> models = getKnownModelQuirks();
        MeldavikDriverConfig defaultConfig = MeldavikDriverConfig.builder()
            .models(models).build();
        return ConfigUtil.readConfig(MeldavikDriverFactory.class.getName(), MeldavikDriverConfig.class, defaultConfig);
    }

    /**
     * Parses the bundled KnownModelQuirks.json into a map from string key to quirks. A read or
     * parse failure is logged and yields an empty map, so the driver still starts without bundled
     * quirks; a missing resource instead makes Objects.requireNonNull throw NullPointerException,
     * which is not caught here.
     */
    public static Map<String, MeldavikModelQuirks> getKnownModelQuirks() {
        try {
            ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();
            // A full map type is needed because Map.class alone, after erasure, would make Jackson
            // build plain maps as the values instead of MeldavikModelQuirks objects.
            JavaType type = TypeFactory.defaultInstance().constructMapType(Map.class, String.class, MeldavikModelQuirks.class);
            InputStream jsonStream = MeldavikDriverFactory.class
                .getClassLoader().getResourceAsStream("KnownModelQuirks.json");
            return mapper.readValue(Objects.requireNonNull(jsonStream), type);
        } catch (IOException ex) {
            // We got a weird I/O exception trying to read the JSON.
            LOG.warn("Failed to load default model quirks", ex);
            return Collections.emptyMap();
        }
    }

    @Activate
    public void start() {
        // Reads the configuration, with the bundled quirks as its default, and hands it to the
        // overload below.
        start(readConfig());
    }

    /**
     * Can also be called directly with a prepared config, but only after setDriverEnvironment,
     * because the handler registration dereferences env.
     */
    public void start(MeldavikDriverConfig config) {
        this.meldavikDriverConfig = config;
        this.jaxRsClient = HttpClientUtil.newBuilder()
            .connectionPoolLimits(20, Integer.MAX_VALUE)
            .withCookiesDisabled()
            .withHttpAuthentication()
            .build();
        this.softwareUpdateHandler = new SoftwareUpdateHandler();
        firmwareUpgradeURI = env.registerWebServiceHandler(softwareUpdateHandler);
    }

    @Reference
    public void setDriverEnvironment(DriverEnvironment driverEnvironment) {
        this.env = driverEnvironment;
    }

    @Reference
    public void setGenaSubscriber(GenaSubscriber genaSubscriber) {
        this.genaSubscriber = genaSubscriber;
    }

    /**
     * Looks up the cached or downloaded description at the configured service port (getDdf falls
     * back to SSDP) and returns true only when isMeldavikDevice accepts it. Any exception,
     * including a failed download, means false; credentials are not consulted.
     */
    @Override
    public boolean supportsDevice(InetAddress address, Optional<Credentials> credentials) {
        try {
            LOG.info("Supports device {}:{}?", address, meldavikDriverConfig.getServicePort());
            Pair<DdfRootDevice,URI> ddfAndURI = getDdf(address,
                meldavikDriverConfig.getServicePort(),
                meldavikDriverConfig.getTimeoutSeconds(),
                jaxRsClient);
            if (!isMeldavikDevice(ddfAndURI.getLeft())) {
                return false;
            }
        } catch (Exception e) {
            LOG.debug("Failed to retrieve /Device.xml from '{}:{}'", address, meldavikDriverConfig.getServicePort(), e);
            return false;
        }

        return true;
    }

    /**
     * Handles only devices found by SSDP: the description comes from the advertised location URI
     * instead of the configured port, with no SSDP search fallback. Any other discovery protocol
     * gives false even if the device would answer at its address.
     */
    @Override
    public boolean supportsDevice(DiscoveredDevice device, Optional<Credentials> credentials) {
        LOG.info("Supports device {}:{}?", device.getIp().getHostAddress(), meldavikDriverConfig.getServicePort());

        if (device.getDiscoveryProtocol() == DiscoveredDevice.DiscoveryProtocolType.SSDP) {
            // The cast relies on SSDP-tagged devices being SSDPDiscoveredDeviceInfo instances.
            SSDPDiscoveredDeviceInfo discoveryInfo = (SSDPDiscoveredDeviceInfo)device;
            URI locationUri = discoveryInfo.getLocation();
            if (locationUri == null) {
                LOG.info("Unable to check device support SSDP location uri is null");
                return false;
            }

            try {
                DdfRootDevice rootDevice = getDdf(locationUri, jaxRsClient);
                if (!isMeldavikDevice(rootDevice)) {
                    return false;
                }
            } catch (Exception e) {
                DriverException ex = ResponseUtil.toProperException(e);
                LOG.info("Device not supported unable to retrieve /Device.xml from {}, reason: {}",
                    device.getIp().getHostAddress(),
                    ex.getMessage());
                return false;
            }

            return true;
        }

        return false;
    }

    @Override
    public DeviceDriver getDeviceDriver(InetAddress address, Optional<Credentials> credentials) throws DeviceNotSupportedException {
        Preconditions.checkNotNull(credentials);

        try {
            if (supportsDevice(address, credentials)) {
                // supportsDevice has just fetched and cached the description, so this call
                // normally returns the cached pair without network traffic; if the entry expired
                // in between, it downloads again and a failure surfaces as
                // MeldavikDriverException, wrapped below.
                Pair<DdfRootDevice,URI> ddfAndURI = getDdf(address,
                                                           meldavikDriverConfig.getServicePort(),
                                                           meldavikDriverConfig.getTimeoutSeconds(),
                                                           jaxRsClient);
                // Model names starting with IMM get the Dragonfly driver. A missing model name
                // counts as empty and falls through to the Meldavik driver.
                if (ddfAndURI.getLeft().getDevice()
                             .getModelName()
                             .orElse("")
                             .startsWith("IMM")) {
                    return new DragonflyDeviceDriver(genaSubscriber, env, meldavikDriverConfig,
                                                     address, ddfAndURI.getLeft(),
                                                     UriUtil.getPortOrDefault(ddfAndURI.getRight()),
                                                     credentials, jaxRsClient, firmwareUpgradeURI);
                } else {
                    return new MeldavikDeviceDriver(genaSubscriber, env, meldavikDriverConfig,
                                                 address, ddfAndURI.getLeft(),
                                                 UriUtil.getPortOrDefault(ddfAndURI.getRight()),
                                                 credentials, jaxRsClient, firmwareUpgradeURI);
                }
            } else {
                throw new DeviceNotSupportedException();
            }
        } catch (MeldavikDriverException e) {
            throw new DeviceNotSupportedException("Caught exception trying to instantiate", e);
        }
    }

    @Override
    public DeviceDriver getDeviceDriver(DiscoveredDevice device, Optional<Credentials> credentials) throws DeviceNotSupportedException {
        Preconditions.checkNotNull(credentials);

        try {
            // Checks support through the SSDP location, then builds through the address overload,
            // which checks again by address. That second check hits the cache only when the
            // location's host resolves to the same address as device.getIp(); otherwise it
            // downloads from the configured port and may fall back to an SSDP search.
            if (supportsDevice(device, credentials)) {
                return getDeviceDriver(device.getIp(), credentials);
            } else {
                throw new DeviceNotSupportedException();
            }
        } catch (Exception e) {
            // This catch also takes the DeviceNotSupportedException thrown just above, so a plain
            // not-supported result leaves this method wrapped inside another
            // DeviceNotSupportedException.
            throw new DeviceNotSupportedException("Caught exception trying to instantiate", e);
        }
    }

    @Override
    public boolean canCreateDriver(UUID deviceDriverId) {
        // Recognises exactly the two driver IDs this factory builds; a null ID throws
        // NullPointerException.
        return deviceDriverId.equals(MeldavikDeviceDriver.ID)
            || deviceDriverId.equals(DragonflyDeviceDriver.ID);
    }

    @Override
    public DeviceDriver getDeviceDriver(UUID cameraDriverId, InetAddress address, Optional<Credentials> credentials) throws DeviceNotSupportedException, DriverNotFoundException {
        Preconditions.checkNotNull(credentials);

        // No network access here: the driver is built from the ID alone, using the constructors
        // that take no description or port.
        if (!canCreateDriver(cameraDriverId)) {
            throw new DriverNotFoundException("Cannot create driver: " + cameraDriverId);
        } else if (cameraDriverId.equals(DragonflyDeviceDriver.ID)) {
            return new DragonflyDeviceDriver(genaSubscriber, env, meldavikDriverConfig,
                    address, credentials, jaxRsClient, firmwareUpgradeURI);
        }

        return new MeldavikDeviceDriver(genaSubscriber, env, meldavikDriverConfig,
                address, credentials, jaxRsClient, firmwareUpgradeURI);
    }

    /**
     * Only the first embedded device's type is checked. A missing or empty device list means not
     * Meldavik.
     */
    private boolean isMeldavikDevice(DdfRootDevice root) {
        List<DdfDevice> devices = root.getDevice().getDeviceList();

        if (devices != null && devices.size() > 0) {
            // Exact string match with the constant on the left, so a null device type gives false.
            return "urn:schemas-meldavik-com:device:Meldavik:1".equals(devices.get(0).getDeviceType());
        }

        return false;
    }

    @Override
    public ImmutableList<DriverDescription> getProvidedDriverDescriptions() {
        DriverDescription meldavikDriverDescription = DriverDescription.builder()
                                                                    .driverId(MeldavikDeviceDriver.ID)
                                                                    .driverVersion(1)
                                                                    .name("Meldavik")
                                                                    .supportedDevices(ImmutableList.of(new DeviceDescription("Meldavik", "ALL", DeviceTypeEnum.CAMERA),
                                                                                                       new DeviceDescription("Meldavik", "ALL", DeviceTypeEnum.ENCODER)))
                                                                    .build();

        DriverDescription dragonFlyDriverDescription = DriverDescription.builder()
                                                                        .driverId(DragonflyDeviceDriver.ID)
                                                                        .driverVersion(1)
                                                                        .name("Meldavik Optera")
                                                                        .supportedDevices(ImmutableList.of(new DeviceDescription("Meldavik", "Optera", DeviceTypeEnum.CAMERA)))
                                                                        .build();

        return ImmutableList.of(meldavikDriverDescription, dragonFlyDriverDescription);
    }

    @Deactivate
    public void stop() {
        // Unregisters the handler registered in start. Closing the client afterwards affects every
        // driver built by this factory, since each holds this same client.
        env.unregisterWebServiceHandler(softwareUpdateHandler);
        jaxRsClient.close();
    }

    // When the DDF's url is known use this
    static DdfRootDevice getDdf(URI uri, Client httpClient) {
        // The cache key is the address the URI's host resolves to, which may need a DNS lookup; an
        // unresolvable host becomes MeldavikDriverException.
        InetAddress addr;
        try {
            addr = InetAddress.getByName(uri.getHost());
        } catch (UnknownHostException ex) {
            throw new MeldavikDriverException("Failed to download ddf", ex);
        }

        // A hit is returned whatever path or port the URI names, so an entry stored by the address
        // overload is reused here and the reverse.
        Pair<DdfRootDevice,URI> result = ddfCache.getIfPresent(addr);
        if (null != result) {
            return result.getLeft();
        }

        // get the /Device.xml
        try (UPnPDeviceDescriptionClient client =
                 new UPnPDeviceDescriptionClient(uri, httpClient)) {
            // Unlike the address overload, a failed download here is not retried through an SSDP
            // search.
            result = Pair.of(client.getDeviceDescription(), uri);
            ddfCache.put(addr, result);
            return result.getLeft();
        } catch (Exception ex) {
            throw new MeldavikDriverException("Failed to download ddf", ex);
        }
    }

    static Pair<DdfRootDevice,URI> getDdf(InetAddress addr, int port, int timeoutSeconds, Client httpClient) {
        // Check to see if the device description has already been retrieved
        Pair<DdfRootDevice,URI> result = ddfCache.getIfPresent(addr);
        if (null != result) {
            return result;
        }

        // get the /Device.xml
        String host = addr instanceof Inet6Address ? "[" + addr.getHostAddress() + "]" : addr.getHostAddress();
        URI uri = URI.create(String.format("http://%s:%d/Device.xml", host, port));
        try(UPnPDeviceDescriptionClient client =
                new UPnPDeviceDescriptionClient(uri, httpClient)) {
            result = Pair.of(client.getDeviceDescription(), uri);
            ddfCache.put(addr, result);
            return result;
        } catch (Exception ex) {
            // failed to get /Device.xml from standard location or failed to parse.
            // Try to use SSDP to discover the device description
            LOG.debug("Failed to get ddf at standard location for {}. Attempting SSDP", addr, ex);
            try(SsdpClient client = new SsdpClient()) {
                // timeoutSeconds bounds only this search; the HTTP downloads are not given it.
                Optional<URI> ddfLocation = client.getDdfLocation(addr, timeoutSeconds);
                if (ddfLocation.isPresent()) {
                    try (UPnPDeviceDescriptionClient cli =
                            new UPnPDeviceDescriptionClient(ddfLocation.get(), httpClient)) {
                        result = Pair.of(cli.getDeviceDescription(), ddfLocation.get());
                        ddfCache.put(addr, result);
                        return result;
                    } catch (Exception ex2) {
                        // A location that answers but fails to download or parse is only logged
                        // and control falls through to the final throw, whose cause is the
                        // Device.xml failure, not the SSDP one.
                        LOG.debug("SSDP could not discover a device at {}", addr, ex2);
                    }
                }
            } catch (RuntimeException | IOException ex3) {
                LOG.debug("SSDP could not discover a device at {}", addr, ex3);
            }

            // failed to get /Device.xml from standard location or SSDP or parse
            throw new MeldavikDriverException("Failed to download ddf", ex);
        }
    }
}
