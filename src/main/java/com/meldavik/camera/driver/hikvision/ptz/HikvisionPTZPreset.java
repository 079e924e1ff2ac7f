/*
 * Binds a device preset to one channel of a camera so the platform can trigger it. The name,
 * description and home flag go to the base class. Triggering the preset becomes a single call on
 * the camera client.
 */
package com.meldavik.camera.driver.hikvision.ptz;

import com.meldavik.camera.driver.core.BasePtzPreset;
import com.meldavik.camera.driver.hikvision.HikvisionClient;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HikvisionPTZPreset extends BasePtzPreset {
    private static final Logger LOG = LoggerFactory.getLogger(HikvisionPTZPreset.class);

    private int channelId;
    private HikvisionClient device;

    public HikvisionPTZPreset(HikvisionClient device, DevicePTZPreset devicePreset, int channelId) {
        super(
                devicePreset.getName(),
                devicePreset.getDescription(),
                devicePreset.isHomePreset()
        );
        this.channelId = channelId;
        // A null client is rejected here, when the preset is built, rather than when it is
        // triggered.
        this.device = Objects.requireNonNull(device);
    }

    @Override
    public void trigger() {
        if (device != null) {
            // The home entry goes to the camera's go-home command, not to a stored preset slot.
            // This matches the home preset the controller adds apart from the device's own list.
            if (isHomePreset) {
                device.gotoHome(channelId);
            }
            else {
                device.triggerPreset(channelId, getId());
            }
        }
        else {
            LOG.warn("Hikvision device client is null, unable to trigger preset");
        }
    }
}
