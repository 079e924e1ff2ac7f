/*
 * Device driver that registers under a fixed UUID and version and picks the camera out of a
 * discovered device tree. Both constructors require only a non-null credentials Optional and hand
 * everything to the base driver. getCameraDevices scans the children of the root's first nested
 * device for the first camera-typed entry. It then wraps that entry in a MeldavikCameraDevice with
 * default quirks, or rejects the model, or returns an empty list when no camera entry exists.
 */
package com.meldavik.camera.driver.meldavik.dragonfly;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.meldavik.MeldavikCameraDevice;
import com.meldavik.camera.driver.meldavik.MeldavikDeviceDriver;
import com.meldavik.camera.driver.meldavik.MeldavikDriverConfig;
import com.meldavik.camera.driver.meldavik.MeldavikModelQuirks;
import com.meldavik.camera.driver.meldavik.gena.GenaSubscriber;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfDevice;
import com.meldavik.vms.discovery.ssdp.responder.api.DdfRootDevice;

import java.net.InetAddress;
import java.net.URI;
import java.util.Optional;
import java.util.UUID;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DragonflyDeviceDriver extends MeldavikDeviceDriver {
    public static final UUID ID = UUID.fromString("5717cd00-9127-42da-8c7e-aa09b0eee4b1");
    public static final String FRIENDLY_NAME = "Meldavik Optera";
    public static final int VERSION = 1;
    private static final Logger LOG = LoggerFactory.getLogger(DragonflyDeviceDriver.class);

    /**
     * This form passes an already parsed root device and port to the base driver; the other
     * constructor omits both.
     */
    public DragonflyDeviceDriver(GenaSubscriber genaSubscriber, DriverEnvironment env,
            MeldavikDriverConfig meldavikDriverConfig, InetAddress address, DdfRootDevice root, Integer port,
            Optional<Credentials> credentials, Client jaxRsClient, URI firmwareUpgradeURI)
            throws DeviceNotSupportedException {
        // checkNotNull rejects a null Optional, while an empty Optional is allowed.
        super(genaSubscriber, env, meldavikDriverConfig, address, root, port,
                Preconditions.checkNotNull(credentials), jaxRsClient, firmwareUpgradeURI);
    }

    public DragonflyDeviceDriver(GenaSubscriber genaSubscriber, DriverEnvironment env,
            MeldavikDriverConfig meldavikDriverConfig, InetAddress address, Optional<Credentials> credentials,
            Client jaxRsClient, URI firmwareUpgradeURI) throws DeviceNotSupportedException {
        super(genaSubscriber, env, meldavikDriverConfig, address, Preconditions.checkNotNull(credentials), jaxRsClient,
                firmwareUpgradeURI);
    }

    @Override
    public UUID getDriverId() {
        return ID;
    }

    @Override
    public int getDriverVersion() {
        return VERSION;
    }

    @Override
    protected ImmutableList<MeldavikCameraDevice> getCameraDevices(DdfRootDevice rootDevice, int port,
            String topDeviceModel) throws DeviceNotSupportedException {
        // Only the first entry of the root's device list is searched, and get(0) throws
        // IndexOutOfBoundsException when that list is empty.
        for (DdfDevice subMeldavik : rootDevice.getDevice().getDeviceList().get(0).getDeviceList()) {
            if (subMeldavik.getDeviceType().equals("urn:schemas-meldavik-com:device:Camera:1")) {
                // A sub-device without its own model name is judged by the top device's model.
                // Only the first camera-typed entry is considered, so a non-matching one throws
                // even when a later entry would match.
                if (subMeldavik.getModelName().orElse(topDeviceModel).startsWith("IMM")) {
                    LOG.info("Found my camera: {}", subMeldavik.getUdn());
                    // The connection settings, credentials and clients passed here come from state
                    // held by the base driver.
                    return ImmutableList.of(new MeldavikCameraDevice(meldavikDriverConfig, env, ipAddress, port, subMeldavik,
                            transportPreference, topDeviceModel, credentials, jaxRsClient, onvifDeviceService,
                            MeldavikModelQuirks.builder().build()));
                } else {
                    throw new DeviceNotSupportedException("Invalid driver for this device");
                }
            }
        }
        // An empty list rather than an exception signals that the tree held no camera entry at
        // all.
        LOG.error("Did not find a camera on dragonfly!");
        return ImmutableList.of();
    }

}
