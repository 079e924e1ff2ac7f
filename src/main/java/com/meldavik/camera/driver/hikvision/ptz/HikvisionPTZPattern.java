/*
 * Adapts a pattern read from the device to the driver's PTZPattern. It copies the name and
 * description once at construction, and trigger() passes the channel and the name back to the
 * client.
 */
package com.meldavik.camera.driver.hikvision.ptz;

import com.meldavik.camera.driver.api.PTZPattern;
import com.meldavik.camera.driver.hikvision.HikvisionClient;

import java.util.Objects;

/**
 * A pattern stored on a PTZ channel, started by its device-side id.
 */
public class HikvisionPTZPattern implements PTZPattern {

    private final int channelId;
    private final HikvisionClient device;
    private final String name;
    private final String description;

    public HikvisionPTZPattern(HikvisionClient device, DevicePTZPattern devicePattern, int channelId) {
        this.device = Objects.requireNonNull(device);
        // A pattern read without an id element fails here with NullPointerException, while a
        // missing description becomes "".
        this.name = Objects.requireNonNull(devicePattern.getName());
        this.description = devicePattern.getDescription() == null ? "" : devicePattern.getDescription();
        this.channelId = channelId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void trigger() {
        // Picks the pattern by its name, which is the device's id element; the enabled flag is
        // neither kept nor checked.
        device.triggerPattern(channelId, name);
    }
}
