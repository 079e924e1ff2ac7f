/*
 * Preset bound to an ONVIF PTZ client, whose trigger either moves the camera to its home position
 * or recalls a stored preset by name. The home flag is fixed at construction, and the shorter
 * constructor defaults it to false.
 */
package com.meldavik.camera.driver.onvif;

import static java.util.Objects.requireNonNull;

import com.meldavik.camera.driver.core.BasePtzPreset;

public class OnvifPtzPreset extends BasePtzPreset {

    private OnvifPtzClient ptzClient;

    protected OnvifPtzPreset(String name, String description, OnvifPtzClient ptzClient) {
        this(name, description, ptzClient, false);
    }

    protected OnvifPtzPreset(String name, String description, OnvifPtzClient ptzClient, boolean isHomePreset) {
        super(name, description, isHomePreset);
        this.ptzClient = requireNonNull(ptzClient);
    }

    protected OnvifPtzClient getClient() {
        return ptzClient;
    }

    public void trigger() {
        // A home preset is reached through the dedicated home call, so its name is never sent to
        // the client.
        if (isHomePreset()) {
            ptzClient.gotoHomePreset();
        } else {
            ptzClient.triggerPreset(super.name);
        }
    }
}
