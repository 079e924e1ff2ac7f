package com.meldavik.camera.driver.meldavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.camera.driver.meldavik.dragonfly.DragonflyDeviceDriver;
import com.meldavik.camera.driver.meldavik.gena.GenaSubscriber;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubs.host.Components;
import stubs.host.HostEnvironment;

/**
 * The factory activated as the host activates it (its GENA subscriber first), and the model quirks
 * it reads.
 */
class MeldavikDriverFactoryTest {

    private final HostEnvironment env = new HostEnvironment(InetAddress.getLoopbackAddress());
    private final Components components = new Components();

    @AfterEach
    void close() {
        components.deactivateAll();
        env.close();
    }

    @Test
    void activatesWithTheBundledQuirksAndDescribesBothDrivers() throws Exception {
        GenaSubscriber gena = new GenaSubscriber();
        gena.setDriverEnvironment(env);
        components.activate(gena, "start", "stop", Collections.emptyMap());
        MeldavikDriverFactory factory = new MeldavikDriverFactory();
        factory.setDriverEnvironment(env);
        factory.setGenaSubscriber(gena);
        components.activate(factory, "start", "stop", Collections.emptyMap());

        // The quirks the factory knows are exactly the models of the config that readConfig loads.
        assertEquals(MeldavikDriverFactory.getKnownModelQuirks(), MeldavikDriverFactory.readConfig().getModels());
        ImmutableList<DriverDescription> descriptions = factory.getProvidedDriverDescriptions();
        // The descriptions come in a fixed order: the plain driver first, then Optera.
        assertEquals(ImmutableList.of("Meldavik", "Meldavik Optera"),
                ImmutableList.of(descriptions.get(0).getName(), descriptions.get(1).getName()));
        assertTrue(factory.canCreateDriver(DragonflyDeviceDriver.ID));
        assertTrue(factory.canCreateDriver(MeldavikDeviceDriver.ID));
        // A random UUID matches neither driver id.
        assertFalse(factory.canCreateDriver(UUID.randomUUID()));

        // made by id, the Optera id gives the Optera driver
        for (UUID id : ImmutableList.of(MeldavikDeviceDriver.ID, DragonflyDeviceDriver.ID)) {
            DeviceDriver driver = factory.getDeviceDriver(id, InetAddress.getLoopbackAddress(), Optional.empty());
            assertEquals(id, driver.getDriverId());
            driver.close();
        }
    }

    @Test
    void quirksAreThoseOfTheFirstPatternTheWholeModelMatches() throws Exception {
        MeldavikModelQuirks net55 = ObjectMapperFactory.createDefaultMapper().readValue(
                "{\"blacklists\": [\"udp_ptz\", \"view_object\"], \"ptz_preset_index_max\": 64}", MeldavikModelQuirks.class);
        // The lower-case blacklist names in the JSON map to the UDP_PTZ and VIEW_OBJECT constants,
        // in their order.
        assertEquals(ImmutableList.of(BlacklistEnum.UDP_PTZ, BlacklistEnum.VIEW_OBJECT), net55.getBlacklists());
        MeldavikDriverConfig config = MeldavikDriverConfig.builder()
                .models(ImmutableMap.of("NET55.*", net55))
                .build();

        // NET55.* must match the entire model. NET5501 matches, but XNET5501 does not, because of
        // its leading X.
        assertEquals(net55, MeldavikDeviceDriver.getQuirksForModel("NET5501", config));
        MeldavikModelQuirks none = MeldavikDeviceDriver.getQuirksForModel("XNET5501", config);
        // A model that matches no pattern gets default quirks: no blacklists and a preset index
        // maximum of 256.
        assertTrue(none.getBlacklists().isEmpty());
        assertEquals(Integer.valueOf(256), none.getPtzPresetIndexMax().get());
    }
}
