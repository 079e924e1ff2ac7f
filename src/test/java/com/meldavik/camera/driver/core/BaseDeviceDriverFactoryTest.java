/*
 * Checks the shared logic of BaseDeviceDriverFactory through a minimal subclass whose driver
 * creation is a supplier the test can swap. The id overload of getDeviceDriver must consult
 * canCreateDriver before creating anything. The address and discovered-device overloads must wrap
 * any other runtime failure from getDriver in DeviceNotSupportedException, but pass a
 * DeviceNotSupportedException through unchanged. A created driver must see the environment set on
 * the factory. supportsUPnPDevice is run against a JDK HttpServer on loopback that serves a UPnP
 * device description.
 */
package com.meldavik.camera.driver.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.AlarmInput;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.DriverNotFoundException;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.RelayOutput;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.util.http.HttpClientUtil;
import com.meldavik.vms.discovery.ssdp.SSDPDiscoveredDeviceInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import javax.ws.rs.client.Client;

import org.junit.jupiter.api.Test;

class BaseDeviceDriverFactoryTest {

    /**
     * Loopback, so no real device or network is needed; every driver and SSDP record here points
     * at it.
     */
    private static final InetAddress DEVICE = InetAddress.getLoopbackAddress();
    /**
     * Random per run, so only the ids derived from it below can match; TestFactory.canCreateDriver
     * accepts it alone and TestDriver reports it.
     */
    private static final UUID DRIVER_ID = UUID.randomUUID();

    /**
     * A dynamic proxy whose every method returns null; the test compares only its identity, so no
     * behaviour is needed, and any method with a primitive return type would fail on unboxing the
     * null.
     */
    private final DriverEnvironment environment = (DriverEnvironment) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {DriverEnvironment.class}, (proxy, method, args) -> null);

    @Test
    void createsDriversWithTheEnvironmentAndMapsFailures() {
        TestFactory factory = new TestFactory(() -> new TestDriver());
        // Must come before getDeviceDriver, because the assertion below reads the environment back
        // from the created driver's context.
        factory.setDriverEnvironment(environment);
        // DRIVER_ID passes canCreateDriver, so the factory goes on to create; the cast holds
        // because the supplier builds a TestDriver.
        TestDriver driver = (TestDriver) factory.getDeviceDriver(DRIVER_ID, DEVICE, Optional.empty());
        assertSame(environment, driver.getContext().getDriverEnvironment());

        IllegalStateException failure = new IllegalStateException("no answer");
        // Reassigning works because create is not final and both getDriver overrides read it on
        // every call.
        factory.create = () -> {
            throw failure;
        };
        assertSame(failure, assertThrows(DeviceNotSupportedException.class,
                () -> factory.getDeviceDriver(DEVICE, Optional.empty())).getCause());
        // The null location is never read, because TestFactory's getDriver overrides ignore the
        // device and go straight to the supplier.
        DiscoveredDevice discovered = new SSDPDiscoveredDeviceInfo(DEVICE, null);
        assertSame(failure, assertThrows(DeviceNotSupportedException.class,
                () -> factory.getDeviceDriver(discovered, Optional.empty())).getCause());

        DeviceNotSupportedException notSupported = new DeviceNotSupportedException("not mine");
        factory.create = () -> {
            throw notSupported;
        };
        // Compares the thrown exception itself, not its cause, so a DeviceNotSupportedException
        // wrapped a second time would fail here.
        assertSame(notSupported, assertThrows(DeviceNotSupportedException.class,
                () -> factory.getDeviceDriver(DEVICE, Optional.empty())));
    }

    @Test
    void unknownDriverIdIsNotFoundWithoutCreatingADriver() {
        // If the factory called getDriver, this AssertionError would escape assertThrows as the
        // wrong type and fail the test, proving that nothing was created.
        TestFactory factory = new TestFactory(() -> {
            throw new AssertionError("no driver must be created");
        });
        assertThrows(DriverNotFoundException.class,
                () -> factory.getDeviceDriver(UUID.randomUUID(), DEVICE, Optional.empty()));
    }

    @Test
    void upnpDeviceIsSupportedWhenItsDescriptionNamesTheManufacturer() throws IOException {
        // Port 0 lets the OS choose a free port, which is read back below through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/Device.xml", exchange -> {
            byte[] body = ("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                    + "<manufacturer>ACME</manufacturer><modelNumber>X1</modelNumber><UDN>uuid:1</UDN>"
                    + "<serviceList><service><serviceType>urn:x:service:Video:1</serviceType></service></serviceList>"
                    + "</device></root>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            // The declared length equals the body, so the client reads exactly this document and
            // the stream can be closed right after.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The same client serves all three lookups, and the finally block closes it and stops the
        // server even when an assertion fails.
        Client client = HttpClientUtil.newBuilder().build();
        try {
            URI location = URI.create("http://" + DEVICE.getHostAddress() + ":" + server.getAddress().getPort() + "/Device.xml");
            TestFactory factory = new TestFactory(TestDriver::new);
            DiscoveredDevice device = new SSDPDiscoveredDeviceInfo(DEVICE, location);

            // "acme" against the served "ACME" still matches, so the manufacturer comparison
            // ignores case.
            var description = factory.supportsUPnPDevice(device, "acme", client);
            assertTrue(description.isPresent());
            assertEquals("X1", description.get().getDevice().getModelNumber().get());
            assertEquals("urn:x:service:Video:1", description.get().getDevice().getServiceList().get(0).getServiceType());
            assertFalse(factory.supportsUPnPDevice(device, "other", client).isPresent());
            // resolve("/missing") keeps host and port but changes the path; the server has no
            // context for it and answers 404, which must yield an empty result rather than an
            // exception.
            assertFalse(factory.supportsUPnPDevice(new SSDPDiscoveredDeviceInfo(DEVICE, location.resolve("/missing")), "acme", client)
                    .isPresent());
        } finally {
            client.close();
            server.stop(0);
        }
    }

    /**
     * Both support checks answer true and no descriptions are listed, so only the base class
     * decides the outcomes the tests assert.
     */
    private static final class TestFactory extends BaseDeviceDriverFactory {
        private Supplier<BaseDeviceDriver> create;

        TestFactory(Supplier<BaseDeviceDriver> create) {
            this.create = create;
        }

        @Override
        public BaseDeviceDriver getDriver(InetAddress ipAddress, Optional<Credentials> creds) {
            return create.get();
        }

        @Override
        public BaseDeviceDriver getDriver(DiscoveredDevice device, Optional<Credentials> creds) {
            return create.get();
        }

        @Override
        public ImmutableList<DriverDescription> getProvidedDriverDescriptions() {
            return ImmutableList.of();
        }

        @Override
        public boolean supportsDevice(InetAddress ip, Optional<Credentials> credentials) {
            return true;
        }

        @Override
        public boolean supportsDevice(DiscoveredDevice device, Optional<Credentials> credentials) {
            return true;
        }

        @Override
        public boolean canCreateDriver(UUID driverId) {
            return DRIVER_ID.equals(driverId);
        }
    }

    /**
     * A driver with no devices and no I/O; it passes DEVICE and no credentials to the base
     * constructor and reports DRIVER_ID so it matches the factory.
     */
    private static final class TestDriver extends BaseDeviceDriver {
        TestDriver() {
            super(DEVICE, Optional.empty());
        }

        @Override
        public UUID getDriverId() {
            return DRIVER_ID;
        }

        @Override
        public int getDriverVersion() {
            return 1;
        }

        @Override
        protected DeviceInformation initialize() {
            return null;
        }

        @Override
        protected DeviceInformation doRefresh() {
            return null;
        }

        @Override
        protected void shutdown() {
        }

        @Override
        public ImmutableList<? extends CameraDevice> getCameraDevices() {
            return ImmutableList.of();
        }

        @Override
        public ImmutableList<AudioInputDevice> getAudioInputDevices() {
            return ImmutableList.of();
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
        public void setRelayOutputState(String relayId, IOState state) {
        }

        @Override
        public void subscribeForEvents(EventReceiver eventReceiver) {
        }

        @Override
        public void unsubscribeFromEvents() {
        }
    }
}
