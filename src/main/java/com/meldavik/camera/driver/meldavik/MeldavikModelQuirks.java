/*
 * Holds per-model quirk settings read from JSON: a required blacklist list plus optional PTZ
 * preset bounds and built-in preset indexes. The JSON constructor keeps each absent value as null
 * and the getters wrap those in Optional, while the Builder starts from Defaults and the copy
 * Builder replaces absent values with them. Both paths go through the same constructor, whose only
 * check is that blacklists is not null.
 */
package com.meldavik.camera.driver.meldavik;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class MeldavikModelQuirks {
    private final List<BlacklistEnum> blacklists;
    private final Integer ptzPresetIndexMin;
    private final Integer ptzPresetIndexMax;
    private final Set<Integer> ptzPresetIndexesBuiltIn;

    /**
     * Read only by Builder; the JSON constructor does not apply these, so a value missing from
     * JSON stays null.
     */
    public static final class Defaults {
        public static final List<BlacklistEnum> BLACKLISTS = Collections.emptyList();
        public static final Integer PTZ_PRESET_INDEX_MIN = 1;
        public static final Integer PTZ_PRESET_INDEX_MAX = 256;
        public static final Set<Integer> PTZ_PRESET_INDEXES_BUILT_IN = Collections.emptySet();
    }

    /**
     * Shared by the constructor parameters and the getters, so JSON is read and written under the
     * same snake_case keys.
     */
    public static final class Field {
        public static final String BLACKLISTS = "blacklists";
        public static final String PTZ_PRESET_INDEX_MIN = "ptz_preset_index_min";
        public static final String PTZ_PRESET_INDEX_MAX = "ptz_preset_index_max";
        public static final String PTZ_PRESET_INDEXES_BUILT_IN = "ptz_preset_indexes_built_in";
    }

    @JsonCreator
    public MeldavikModelQuirks(/** Blacklist entries for the model. */
        @JsonProperty(Field.BLACKLISTS) List<BlacklistEnum> blacklists,
        /** Minimum valid index of a PTZ preset. */
        @JsonProperty(Field.PTZ_PRESET_INDEX_MIN) Integer ptzPresetIndexMin,
        /** Maximum valid index of a PTZ preset. */
        @JsonProperty(Field.PTZ_PRESET_INDEX_MAX) Integer ptzPresetIndexMax,
        /** Valid indexes of PTZ presets that are built in to the camera. */
        @JsonProperty(Field.PTZ_PRESET_INDEXES_BUILT_IN) Set<Integer> ptzPresetIndexesBuiltIn) {

        // The only validation: a JSON object without blacklists, or Builder.blacklists(null),
        // fails here with NullPointerException.
        Preconditions.checkNotNull(blacklists, Field.BLACKLISTS + " (List<BlacklistEnum>) is a required field");
        this.blacklists = blacklists;
        this.ptzPresetIndexMin = ptzPresetIndexMin;
        this.ptzPresetIndexMax = ptzPresetIndexMax;
        this.ptzPresetIndexesBuiltIn = ptzPresetIndexesBuiltIn;
    }

    @JsonProperty(Field.BLACKLISTS)
    public List<BlacklistEnum> getBlacklists() {
        return this.blacklists;
    }

    @JsonProperty(Field.PTZ_PRESET_INDEX_MIN)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getPtzPresetIndexMin() {
        // A minimum absent from JSON is returned empty here, not as Defaults.PTZ_PRESET_INDEX_MIN.
        return Optional.ofNullable(this.ptzPresetIndexMin);
    }

    @JsonProperty(Field.PTZ_PRESET_INDEX_MAX)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getPtzPresetIndexMax() {
        return Optional.ofNullable(this.ptzPresetIndexMax);
    }

    @JsonProperty(Field.PTZ_PRESET_INDEXES_BUILT_IN)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Set<Integer>> getPtzPresetIndexesBuiltIn() {
        return Optional.ofNullable(this.ptzPresetIndexesBuiltIn);
    }

    public static class Builder {
        private List<BlacklistEnum> blacklists = Defaults.BLACKLISTS;
        private Integer ptzPresetIndexMin = Defaults.PTZ_PRESET_INDEX_MIN;
        private Integer ptzPresetIndexMax = Defaults.PTZ_PRESET_INDEX_MAX;
        private Set<Integer> ptzPresetIndexesBuiltIn = Defaults.PTZ_PRESET_INDEXES_BUILT_IN;

        public Builder() {
        }

        /**
         * Empty values become defaults, so a copy can differ from its original: an instance read
         * from JSON with only blacklists has a null minimum, while builder(copy).build() has
         * minimum 1, and equals then returns false.
         */
        public Builder(MeldavikModelQuirks original) {
            this.blacklists = original.getBlacklists();
            this.ptzPresetIndexMin = original.getPtzPresetIndexMin().orElse(Defaults.PTZ_PRESET_INDEX_MIN);
            this.ptzPresetIndexMax = original.getPtzPresetIndexMax().orElse(Defaults.PTZ_PRESET_INDEX_MAX);
            this.ptzPresetIndexesBuiltIn = original.getPtzPresetIndexesBuiltIn().orElse(Defaults.PTZ_PRESET_INDEXES_BUILT_IN);
        }

        public Builder blacklists(List<BlacklistEnum> blacklists) {
            this.blacklists = blacklists;
            return this;
        }

        public Builder ptzPresetIndexMin(Integer ptzPresetIndexMin) {
            this.ptzPresetIndexMin = ptzPresetIndexMin;
            return this;
        }

        public Builder ptzPresetIndexMax(Integer ptzPresetIndexMax) {
            this.ptzPresetIndexMax = ptzPresetIndexMax;
            return this;
        }

        public Builder ptzPresetIndexesBuiltIn(Set<Integer> ptzPresetIndexesBuiltIn) {
            this.ptzPresetIndexesBuiltIn = ptzPresetIndexesBuiltIn;
            return this;
        }

        /**
         * Goes through the public constructor, so its blacklists null check applies to built
         * instances too.
         */
        public MeldavikModelQuirks build() {
            return new MeldavikModelQuirks(this.blacklists, this.ptzPresetIndexMin,
                this.ptzPresetIndexMax, this.ptzPresetIndexesBuiltIn);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MeldavikModelQuirks)) {
            return false;
        }

        MeldavikModelQuirks that = (MeldavikModelQuirks) other;
        // Compares the raw nullable fields, so an unset bound and the default value are not equal.
        return Objects.equal(this.blacklists, that.blacklists)
            && Objects.equal(this.ptzPresetIndexMin, that.ptzPresetIndexMin)
            && Objects.equal(this.ptzPresetIndexMax, that.ptzPresetIndexMax)
            && Objects.equal(this.ptzPresetIndexesBuiltIn, that.ptzPresetIndexesBuiltIn);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.blacklists, this.ptzPresetIndexMin, this.ptzPresetIndexMax, this.ptzPresetIndexesBuiltIn);
    }

    @Override
    public String toString() {
        // omitNullValues leaves fields that were never set in JSON out of the string.
        return MoreObjects.toStringHelper(MeldavikModelQuirks.class).add("blacklists", blacklists)
            .add("ptzPresetIndexMin", ptzPresetIndexMin)
            .add("ptzPresetIndexMax", ptzPresetIndexMax)
            .add("ptzPresetIndexesBuiltIn", ptzPresetIndexesBuiltIn)
            .omitNullValues()
            .toString();
    }

    /**
     * Starts from Defaults: empty blacklists, presets 1 to 256 and no built-in indexes.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(MeldavikModelQuirks copy) {
        return new Builder(copy);
    }
}
