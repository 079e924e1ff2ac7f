package com.meldavik.camera.driver.core;

import com.meldavik.camera.driver.api.PTZPreset;

import java.util.Objects;

/**
 * Base implementation for {@link PTZPreset} that will store various pieces of information.
 */
public abstract class BasePtzPreset implements PTZPreset, Comparable<BasePtzPreset> {
    protected String name;
    protected String description;

    protected boolean isHomePreset;

    /**
     * Leaves name and description null; subclasses using this constructor set the fields
     * themselves.
     */
    protected BasePtzPreset() { }

    protected BasePtzPreset(String name, String description, boolean homePreset) {
        this.name = Objects.requireNonNull(name);
        this.description = Objects.requireNonNull(description);
        this.isHomePreset = homePreset;
    }

    @Override
    public boolean isHomePreset() { return this.isHomePreset; }

    @Override
    public String getId() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /**
     * Inheriting classes should implement this method so that it would call the appropriate method/send appropriate
     * command to camera to trigger a preset.
     */
    public abstract void trigger();

    @Override
    public int compareTo(BasePtzPreset o) {
        // Sorting only moves a home preset to the front. Non-home presets compare as equal, so a
        // stable sort keeps their original order.
        if (isHomePreset) {
            return -1;
        }
        else if (o.isHomePreset) {
            return 1;
        }
        else {
            return 0;
        }
    }
}
