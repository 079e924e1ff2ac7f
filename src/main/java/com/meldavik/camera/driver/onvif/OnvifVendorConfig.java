/*
 * Holds per-vendor ONVIF settings (a PTZ model blacklist pattern and default login credentials) as
 * an immutable value. Jackson reads it through the annotated constructor and writes it back
 * through the Optional getters. The nested Field constants supply the JSON names to both sides, so
 * reading and writing use the same keys. The Builder starts empty or as a copy of an existing
 * config, replaces single values, and produces a new instance. Equality and hashing cover all
 * three values, while toString masks the password.
 */
package com.meldavik.camera.driver.onvif;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Optional;

public class OnvifVendorConfig {

    /**
     * JSON property names shared by the constructor parameters and the getters; changing one here
     * changes both the accepted and the written key.
     */
    public static final class Field {
        public static final String PTZ_MODEL_BLACKLIST = "ptz_model_blacklist";
        public static final String DEFAULT_USERNAME = "default_username";
        public static final String DEFAULT_PASSWORD = "default_password";
    }

    /**
     * Stored as given, neither compiled nor checked here; null means the value was not configured.
     */
    private final String ptzBlacklistRegex;

    private final String defaultUsername;

    private final String defaultPassword;

    /**
     * Jackson creates instances through this constructor; a key missing from the JSON arrives as
     * null, which the getters expose as an empty Optional.
     */
    @JsonCreator
    public OnvifVendorConfig(
            @JsonProperty(Field.PTZ_MODEL_BLACKLIST) String ptzBlacklistRegex,
            @JsonProperty(Field.DEFAULT_USERNAME) String defaultUsername,
            @JsonProperty(Field.DEFAULT_PASSWORD) String defaultPassword) {
        this.ptzBlacklistRegex = ptzBlacklistRegex;
        this.defaultUsername = defaultUsername;
        this.defaultPassword = defaultPassword;
    }

    /**
     * Wraps the nullable field so callers never receive null; NON_EMPTY leaves the key out of
     * written JSON when the value is absent.
     */
    @JsonProperty(Field.PTZ_MODEL_BLACKLIST)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getPtzBlacklistRegex() {
        return Optional.ofNullable(ptzBlacklistRegex);
    }

    @JsonProperty(Field.DEFAULT_USERNAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDefaultUsername() {
        return Optional.ofNullable(defaultUsername);
    }

    @JsonProperty(Field.DEFAULT_PASSWORD)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDefaultPassword() {
        return Optional.ofNullable(defaultPassword);
    }

    public static class Builder {

        private String ptzBlacklistRegex;

        private String defaultUsername;

        private String defaultPassword;

        public Builder() {
        }

        /**
         * Unwraps each Optional back to a nullable value, so calling build() on an unchanged copy
         * yields a config equal to the original.
         */
        public Builder(OnvifVendorConfig original) {
            this.ptzBlacklistRegex = original.getPtzBlacklistRegex().orElse(null);
            this.defaultUsername = original.getDefaultUsername().orElse(null);
            this.defaultPassword = original.getDefaultPassword().orElse(null);
        }

        /**
         * Each setter replaces one value and returns this for chaining; passing null clears that
         * value.
         */
        public Builder ptzBlacklistRegex(String ptzBlacklistRegex) {
            this.ptzBlacklistRegex = ptzBlacklistRegex;
            return this;
        }

        public Builder defaultUsername(String defaultUsername) {
            this.defaultUsername = defaultUsername;
            return this;
        }

        public Builder defaultPassword(String defaultPassword) {
            this.defaultPassword = defaultPassword;
            return this;
        }

        /**
         * Each call creates a new instance, so changing the Builder afterwards does not affect
         * configs already built.
         */
        public OnvifVendorConfig build() {
            return new OnvifVendorConfig(
                    ptzBlacklistRegex,
                    defaultUsername,
                    defaultPassword);
        }
    }

    /**
     * Compares all three fields, password included, using null-tolerant equality.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof OnvifVendorConfig)) return false;
        OnvifVendorConfig that = (OnvifVendorConfig) other;
        return Objects.equal(this.ptzBlacklistRegex, that.ptzBlacklistRegex) &&
                Objects.equal(this.defaultUsername, that.defaultUsername) &&
                Objects.equal(this.defaultPassword, that.defaultPassword);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, which keeps the two consistent.
        return Objects.hashCode(
                this.ptzBlacklistRegex,
                this.defaultUsername,
                this.defaultPassword);
    }

    @Override
    public String toString() {
        // Prints only non-null values and replaces a set password with a fixed mask. For example,
        // username admin with password secret prints defaultUsername=admin, defaultPassword=****.
        return MoreObjects.toStringHelper(OnvifVendorConfig.class)
                .add("ptzBlacklistRegex", this.ptzBlacklistRegex)
                .add("defaultUsername", this.defaultUsername)
                .add("defaultPassword", this.defaultPassword == null ? null : "****")
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a Builder preloaded from the given config, for deriving a changed copy.
     */
    public static Builder builder(OnvifVendorConfig copy) {
        return new Builder(copy);
    }
}
