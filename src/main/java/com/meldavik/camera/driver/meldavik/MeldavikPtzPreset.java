/*
 * Wraps one preset script for the driver API on top of BasePtzPreset, which keeps the name and
 * description; this class adds the optional index, the built-in flag and the PtzClient that
 * trigger uses to run the preset by name. The Builder gathers values and the private constructor
 * checks them once.
 */
package com.meldavik.camera.driver.meldavik;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.core.BasePtzPreset;
import com.meldavik.camera.driver.meldavik.ptz.PtzClient;

import java.util.Optional;

/**
 * A preset script of the camera's script control service. Its id is the script name, such as
 * "PRESET5"; the index is the number in that name, if it has one, and a built-in preset is one the
 * camera model ships with.
 */
public class MeldavikPtzPreset extends BasePtzPreset {
    private final Integer index;
    private final boolean builtIn;
    private final PtzClient ptzClient;

    private MeldavikPtzPreset(Builder builder) {
        // A null description is passed on as an empty string; the name goes to the base class as
        // given, and the last argument is always false here.
        super(builder.name, builder.description == null ? "" : builder.description, false);
        this.index = builder.index;
        this.builtIn = builder.builtIn;
        // A missing client fails the build with a NullPointerException naming the field.
        this.ptzClient = Preconditions.checkNotNull(builder.ptzClient, "ptzClient (PtzClient) is a required field");
    }

    public Optional<Integer> getIndex() {
        return Optional.ofNullable(index);
    }

    public boolean isBuiltIn() {
        return builtIn;
    }

    @Override
    public void trigger() {
        ptzClient.triggerPreset(name);
    }

    @Override
    public String toString() {
        // omitNullValues drops the index entry when the preset has none, while builtIn always
        // shows.
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("description", description)
                .add("index", index)
                .add("builtIn", builtIn)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Integer index;
        private String name;
        private String description;
        /**
         * Not calling builtIn leaves the flag false.
         */
        private boolean builtIn;
        private PtzClient ptzClient;

        public Builder index(Integer index) {
            this.index = index;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder builtIn(boolean builtIn) {
            this.builtIn = builtIn;
            return this;
        }

        public Builder ptzClient(PtzClient ptzClient) {
            this.ptzClient = ptzClient;
            return this;
        }

        public MeldavikPtzPreset build() {
            return new MeldavikPtzPreset(this);
        }
    }
}
