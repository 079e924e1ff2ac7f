/*
 * Preset entry that, when triggered, asks its controller to recall its number, sending 0 instead
 * when it is the home preset.
 */
package com.meldavik.camera.driver.panasonic;

import com.meldavik.camera.driver.core.BasePtzPreset;

import java.util.Objects;

public class PanasonicPtzPreset extends BasePtzPreset {
    private int presetId;
    private PanasonicPtzController ptzController;

    protected PanasonicPtzPreset(PanasonicPtzController controller, String name, int presetId, boolean isHome) {
        // The formatted name, such as "3:Gate", serves as both identifier and display name.
        super(name, name, isHome);

        this.presetId = presetId;
        this.ptzController = Objects.requireNonNull(controller);
    }

    @Override
    public void trigger() {
        ptzController.triggerPreset(isHomePreset() ? 0 : presetId);
    }
}
