/*
 * Wraps one named pattern for the driver API: the Builder gathers name, description and client,
 * the private constructor checks them, and trigger asks the PtzClient to run the pattern by that
 * name. Fields never change after build.
 */
package com.meldavik.camera.driver.meldavik;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.PTZPattern;
import com.meldavik.camera.driver.meldavik.ptz.PtzClient;

/**
 * A pattern script of the camera's script control service, run by its name.
 */
public class MeldavikPtzPattern implements PTZPattern {
    private final String name;
    private final String description;
    private final PtzClient ptzClient;

    /**
     * Build fails with a NullPointerException naming the field when name or ptzClient is missing;
     * a missing description becomes an empty string, so getDescription never returns null.
     */
    private MeldavikPtzPattern(String name, String description, PtzClient ptzClient) {
        this.name = Preconditions.checkNotNull(name, "name (String) is a required field");
        this.description = description == null ? "" : description;
        this.ptzClient = Preconditions.checkNotNull(ptzClient, "ptzClient (PtzClient) is a required field");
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
        ptzClient.triggerPattern(name);
    }

    /**
     * Leaves out ptzClient, so the text shows only the pattern's own data.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("description", description)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String name;
        private String description;
        private PtzClient ptzClient;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder ptzClient(PtzClient ptzClient) {
            this.ptzClient = ptzClient;
            return this;
        }

        /**
         * The builder keeps its values, so repeated calls give equal but separate patterns.
         */
        public MeldavikPtzPattern build() {
            return new MeldavikPtzPattern(name, description, ptzClient);
        }
    }
}
