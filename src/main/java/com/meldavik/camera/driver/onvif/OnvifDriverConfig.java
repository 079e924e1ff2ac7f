/*
 * Holds the ONVIF driver's four settings as a value object that Jackson can read and write under
 * the snake_case keys in Field. The JSON-creator constructor rejects any missing key with a
 * NullPointerException whose message names the field, so every built instance has all four values.
 * Builder starts from defaults: an empty vendor map, conformance off, a 3000 ms timeout and base
 * port 51567. Its copy constructor lets a caller change one setting and keep the rest. equals,
 * hashCode and toString all cover the same four fields.
 */
package com.meldavik.camera.driver.onvif;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Map;

public class OnvifDriverConfig {

    /**
     * The constructor parameters and the getter annotations share these constants, so
     * serialization and deserialization always use the same keys.
     */
    public static final class Field {
        public static final String VENDORS = "vendors";
        public static final String ENABLE_PROFILE_S_CONFORMANCE_MODE = "enable_profile_s_conformance_mode";
        public static final String CONFIG_REQUEST_TIMEOUT_MS = "config_request_timeout_ms";
        public static final String BASE_MULTICAST_PORT = "base_multicast_port";
    }

    /**
     * Keyed by vendor name, and stored exactly as passed in, without a copy, so later changes to
     * the caller's map are visible here.
     */
    private final Map<String, OnvifVendorConfig> vendorConfig;
    private final Boolean profileSConformanceMode;
    private final Integer configRequestTimeoutMs;
    private final Integer baseMulticastRtpPort;

    /**
     * The checks run in field order, so when several keys are absent only the first missing one
     * (vendors) is reported.
     */
    @JsonCreator
    public OnvifDriverConfig(@JsonProperty(Field.VENDORS) Map<String, OnvifVendorConfig> vendorConfig,
                             @JsonProperty(Field.ENABLE_PROFILE_S_CONFORMANCE_MODE) Boolean profileSConformanceMode,
                             @JsonProperty(Field.CONFIG_REQUEST_TIMEOUT_MS) Integer configRequestTimeoutMs,
                             @JsonProperty(Field.BASE_MULTICAST_PORT) Integer baseMulticastRtpPort) {
        this.vendorConfig = Preconditions.checkNotNull(vendorConfig,
                "vendorConfig (Map<String, OnvifVendorConfig>) is a required field");
        this.profileSConformanceMode = Preconditions.checkNotNull(profileSConformanceMode,
                "profileSConformanceMode (Boolean) is a required field");
        this.configRequestTimeoutMs = Preconditions.checkNotNull(configRequestTimeoutMs,
                "configRequestTimeoutMs (Integer) is a required field");
        this.baseMulticastRtpPort = Preconditions.checkNotNull(baseMulticastRtpPort,
                "baseMulticastRtpPort (Integer) is a required field");
    }

    @JsonProperty(Field.VENDORS)
    public Map<String, OnvifVendorConfig> getVendorConfig() {
        return vendorConfig;
    }

    @JsonProperty(Field.ENABLE_PROFILE_S_CONFORMANCE_MODE)
    public Boolean isProfileSConformanceMode() {
        return profileSConformanceMode;
    }

    @JsonProperty(Field.CONFIG_REQUEST_TIMEOUT_MS)
    public Integer getConfigRequestTimeoutMs() {
        return configRequestTimeoutMs;
    }

    @JsonProperty(Field.BASE_MULTICAST_PORT)
    public Integer getBaseMulticastRtpPort() {
        return baseMulticastRtpPort;
    }

    /**
     * build() goes through the validating constructor, so setting any field to null on the builder
     * makes build() throw a NullPointerException.
     */
    public static class Builder {
        private Map<String, OnvifVendorConfig> vendorConfig = Collections.emptyMap();
        private Boolean profileSConformanceMode = false;
        private Integer configRequestTimeoutMs = 3000;
        private Integer baseMulticastRtpPort = 51567;

        public Builder() {
        }

        /**
         * Copies references, so the vendor map object is shared between the original and any
         * config built from this builder.
         */
        public Builder(OnvifDriverConfig original) {
            this.vendorConfig = original.getVendorConfig();
            this.profileSConformanceMode = original.isProfileSConformanceMode();
            this.configRequestTimeoutMs = original.getConfigRequestTimeoutMs();
            this.baseMulticastRtpPort = original.getBaseMulticastRtpPort();
        }

        public Builder vendorConfig(Map<String, OnvifVendorConfig> vendorConfig) {
            this.vendorConfig = vendorConfig;
            return this;
        }

        public Builder profileSConformanceMode(Boolean profileSConformanceMode) {
            this.profileSConformanceMode = profileSConformanceMode;
            return this;
        }

        public Builder configRequestTimeoutMs(Integer configRequestTimeoutMs) {
            this.configRequestTimeoutMs = configRequestTimeoutMs;
            return this;
        }

        public Builder baseMulticastRtpPort(Integer baseMulticastRtpPort) {
            this.baseMulticastRtpPort = baseMulticastRtpPort;
            return this;
        }


        public OnvifDriverConfig build() {
            return new OnvifDriverConfig(vendorConfig,
                    profileSConformanceMode,
                    configRequestTimeoutMs,
                    baseMulticastRtpPort);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OnvifDriverConfig)) {
            return false;
        }
        OnvifDriverConfig that = (OnvifDriverConfig) other;

        // Guava's Objects.equal is null-safe, and the vendor maps are compared by content through
        // Map.equals.
        return Objects.equal(this.vendorConfig, that.vendorConfig) &&
                Objects.equal(this.profileSConformanceMode, that.profileSConformanceMode) &&
                Objects.equal(this.configRequestTimeoutMs, that.configRequestTimeoutMs) &&
                Objects.equal(this.baseMulticastRtpPort, that.baseMulticastRtpPort);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, keeping the two consistent.
        return Objects.hashCode(vendorConfig, profileSConformanceMode, configRequestTimeoutMs, baseMulticastRtpPort);
    }

    @Override
    public String toString() {
        // omitNullValues drops any null field from the output.
        return MoreObjects.toStringHelper(OnvifDriverConfig.class)
                .add("vendorConfig", vendorConfig)
                .add("profileSConformanceMode", profileSConformanceMode)
                .add("configRequestTimeoutMs", configRequestTimeoutMs)
                .add("baseMulticastRtpPort", baseMulticastRtpPort)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a builder pre-filled from an existing config, for example to change only the timeout.
     */
    public static Builder builder(OnvifDriverConfig copy) {
        return new Builder(copy);
    }

}
