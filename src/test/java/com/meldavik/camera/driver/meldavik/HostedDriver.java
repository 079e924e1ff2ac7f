package com.meldavik.camera.driver.meldavik;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.meldavik.gena.GenaSubscriber;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.TestInstance;

import stubs.device.meldavik.MeldavikCamera;
import stubs.host.Components;
import stubs.host.HostEnvironment;

/**
 * The driver's two components activated as the host activates them (the GENA subscriber, then the
 * factory), a Meldavik stand-in on a loopback address, and the initialised driver for it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class HostedDriver {
    protected final HostEnvironment env = new HostEnvironment(InetAddress.getLoopbackAddress());
    protected final Components components = new Components();
    protected MeldavikDriverFactory factory;
    protected MeldavikCamera camera;
    protected MeldavikDeviceDriver driver;

    /**
     * Starts the stand-in and the components, and makes and initialises the driver.
     */
    protected void start(String ip, String model, boolean atlas, Optional<Credentials> credentials) throws Exception {
        start(new MeldavikCamera(InetAddress.getByName(ip), 80, model, atlas), credentials);
    }

    /**
     * Starts a stand-in not yet started and the components, and makes and initialises the driver.
     */
    protected void start(MeldavikCamera standIn, Optional<Credentials> credentials) throws Exception {
        camera = standIn;
        String ip = camera.getAddress().getHostAddress();
        credentials.ifPresent(c -> camera.setCredentials(c.getUser(), c.getPassword()));
        camera.start();
        GenaSubscriber gena = new GenaSubscriber();
        gena.setDriverEnvironment(env);
        components.activate(gena, "start", "stop", Collections.emptyMap());
        factory = new MeldavikDriverFactory();
        factory.setDriverEnvironment(env);
        factory.setGenaSubscriber(gena);
        components.activate(factory, "start", "stop", Collections.emptyMap());
        driver = (MeldavikDeviceDriver) factory.getDeviceDriver(InetAddress.getByName(ip), credentials);
        driver.init();
    }

    @AfterAll
    void stop() {
        // driver stays null if start failed before making it. It is closed first, while its
        // components and environment are still active.
        if (driver != null) {
            driver.close();
        }
        components.deactivateAll();
        env.close();
        camera.close();
    }

    protected MeldavikCameraDevice cameraDevice() {
        return driver.getCameraDevices().get(0);
    }


    /**
     * Waits up to five seconds for the condition.
     */
    protected static boolean await(BooleanSupplier condition) throws InterruptedException {
        // This allows at most 100 sleeps of 50 ms, about five seconds. The loop ends once the
        // condition holds, and the final call gives the result.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            TimeUnit.MILLISECONDS.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
