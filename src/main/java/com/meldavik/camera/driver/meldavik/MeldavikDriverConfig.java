/*
 * Holds the driver settings as an immutable value that Jackson reads and writes under the names in
 * Field. The @JsonCreator constructor takes each property and the annotated getters write them
 * back out. Every property is required there, so JSON that lacks any of them fails with a
 * NullPointerException from Preconditions. Builder instead starts from the values in Defaults, so
 * callers can override only some settings. equals, hashCode and toString all cover the same six
 * fields.
 */
package com.meldavik.camera.driver.meldavik;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Map;

public class MeldavikDriverConfig {
    /**
     * These names are shared by the Jackson annotations, the error messages and the toString keys,
     * so renaming one changes the JSON format.
     */
    public static final class Field {
        public static final String USESETVELOCITYUDP = "useSetVelocityUdp";
        public static final String APPLYRESPONSECURVE = "applyResponseCurve";
        public static final String SERVICEPORT = "servicePort";
        public static final String TIMEOUTSECONDS = "timeoutSeconds";
        public static final String CONFIGREQUESTTIMEOUTMS = "configRequestTimeOutMs";
        public static final String MODELS = "models";
    }

    /**
     * Only Builder uses these; the JSON constructor applies no defaults, so a missing property is
     * an error rather than a default.
     */
    public static final class Defaults {
        public static final Boolean USESETVELOCITYUDP = true;
        public static final Boolean APPLYRESPONSECURVE = true;
        public static final Integer SERVICEPORT = 80;
        public static final Integer TIMEOUTSECONDS = 10;
        public static final Integer CONFIGREQUESTTIMEOUTMS = 3000;
        public static final Map<String, MeldavikModelQuirks> MODELS = Collections.emptyMap();
    }

    private final Boolean useSetVelocityUdp;
    private final Boolean applyResponseCurve;
    private final Integer servicePort;
    private final Integer timeoutSeconds;
    private final Integer configRequestTimeOutMs;
    /**
     * Stored as the reference passed in, with no copy, so changes made later through the caller's
     * map show here.
     */
    private final Map<String, MeldavikModelQuirks> models;

    @JsonCreator
    public MeldavikDriverConfig(
            @JsonProperty(Field.USESETVELOCITYUDP) Boolean useSetVelocityUdp,
            @JsonProperty(Field.APPLYRESPONSECURVE) Boolean applyResponseCurve,
            @JsonProperty(Field.SERVICEPORT) Integer servicePort,
            @JsonProperty(Field.TIMEOUTSECONDS) Integer timeoutSeconds,
            @JsonProperty(Field.CONFIGREQUESTTIMEOUTMS) Integer configRequestTimeOutMs,
            @JsonProperty(Field.MODELS) Map<String, MeldavikModelQuirks> models) {
        // The checks run in declaration order, so the message names the first missing field; JSON
        // holding only servicePort fails on useSetVelocityUdp.
        Preconditions.checkNotNull(useSetVelocityUdp, Field.USESETVELOCITYUDP + " (Boolean) is a required field");
        this.useSetVelocityUdp = useSetVelocityUdp;
        Preconditions.checkNotNull(applyResponseCurve, Field.APPLYRESPONSECURVE + " (Boolean) is a required field");
        this.applyResponseCurve = applyResponseCurve;
        Preconditions.checkNotNull(servicePort, Field.SERVICEPORT + " (Integer) is a required field");
        this.servicePort = servicePort;
        Preconditions.checkNotNull(timeoutSeconds, Field.TIMEOUTSECONDS + " (Integer) is a required field");
        this.timeoutSeconds = timeoutSeconds;
        Preconditions.checkNotNull(configRequestTimeOutMs, Field.CONFIGREQUESTTIMEOUTMS + " (Integer) is a required field");
        this.configRequestTimeOutMs = configRequestTimeOutMs;
        Preconditions.checkNotNull(models, Field.MODELS + " (Map<String, MeldavikModelQuirks>) is a required field");
        this.models = models;
    }

    /**
     * The explicit property name is needed, because Jackson's default detection of "is" getters
     * covers only primitive boolean, not Boolean.
     */
    @JsonProperty(Field.USESETVELOCITYUDP)
    public Boolean isUseSetVelocityUdp() {
        return useSetVelocityUdp;
    }

    @JsonProperty(Field.APPLYRESPONSECURVE)
    public Boolean isApplyResponseCurve() {
        return applyResponseCurve;
    }

    @JsonProperty(Field.SERVICEPORT)
    public Integer getServicePort() {
        return servicePort;
    }

    @JsonProperty(Field.TIMEOUTSECONDS)
    public Integer getTimeoutSeconds() {
        return timeoutSeconds;
    }

    @JsonProperty(Field.CONFIGREQUESTTIMEOUTMS)
    public Integer getConfigRequestTimeOutMs() {
        return configRequestTimeOutMs;
    }

    @JsonProperty(Field.MODELS)
    public Map<String, MeldavikModelQuirks> getModels() {
        return models;
    }

    public static class Builder {
        /**
         * A Builder that has had no setter called builds a config equal to the Defaults values.
         */
        private Boolean useSetVelocityUdp = Defaults.USESETVELOCITYUDP;
        private Boolean applyResponseCurve = Defaults.APPLYRESPONSECURVE;
        private Integer servicePort = Defaults.SERVICEPORT;
        private Integer timeoutSeconds = Defaults.TIMEOUTSECONDS;
        private Integer configRequestTimeOutMs = Defaults.CONFIGREQUESTTIMEOUTMS;
        private Map<String, MeldavikModelQuirks> models = Defaults.MODELS;

        public Builder() {
        }

        /**
         * Copies references, so the new builder shares the original's models map.
         */
        public Builder(MeldavikDriverConfig original) {
            this.useSetVelocityUdp = original.isUseSetVelocityUdp();
            this.applyResponseCurve = original.isApplyResponseCurve();
            this.servicePort = original.getServicePort();
            this.timeoutSeconds = original.getTimeoutSeconds();
            this.configRequestTimeOutMs = original.getConfigRequestTimeOutMs();
            this.models = original.getModels();
        }

        /**
         * The setters accept null; a null value is rejected only when build() runs the
         * constructor's checks.
         */
        public Builder useSetVelocityUdp(Boolean useSetVelocityUdp) {
            this.useSetVelocityUdp = useSetVelocityUdp;
            return this;
        }

        public Builder applyResponseCurve(Boolean applyResponseCurve) {
            this.applyResponseCurve = applyResponseCurve;
            return this;
        }

        public Builder servicePort(Integer servicePort) {
            this.servicePort = servicePort;
            return this;
        }

        public Builder timeoutSeconds(Integer timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
            return this;
        }

        public Builder configRequestTimeOutMs(Integer configRequestTimeOutMs) {
            this.configRequestTimeOutMs = configRequestTimeOutMs;
            return this;
        }

        public Builder models(Map<String, MeldavikModelQuirks> models) {
            this.models = models;
            return this;
        }

        /**
         * Goes through the checking constructor, so the same NullPointerException arises here as
         * for incomplete JSON.
         */
        public MeldavikDriverConfig build() {
            return new MeldavikDriverConfig(
                    this.useSetVelocityUdp,
                    this.applyResponseCurve,
                    this.servicePort,
                    this.timeoutSeconds,
                    this.configRequestTimeOutMs,
                    this.models);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MeldavikDriverConfig)) {
            return false;
        }
        MeldavikDriverConfig that = (MeldavikDriverConfig) other;
        // Objects.equal is null-safe, and models is compared with Map equality, meaning entry by
        // entry.
        boolean result = Objects.equal(this.useSetVelocityUdp, that.useSetVelocityUdp)
                && Objects.equal(this.applyResponseCurve, that.applyResponseCurve);
        result = result && Objects.equal(this.servicePort, that.servicePort)
                && Objects.equal(this.timeoutSeconds, that.timeoutSeconds);
        result = result && Objects.equal(this.configRequestTimeOutMs, that.configRequestTimeOutMs)
                && Objects.equal(this.models, that.models);
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, which keeps equal configs in the same
        // hash bucket.
        return Objects.hashCode(
                this.useSetVelocityUdp,
                this.applyResponseCurve,
                this.servicePort,
                this.timeoutSeconds,
                this.configRequestTimeOutMs,
                this.models);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(MeldavikDriverConfig.class)
                .add(Field.USESETVELOCITYUDP, this.useSetVelocityUdp)
                .add(Field.APPLYRESPONSECURVE, this.applyResponseCurve)
                .add(Field.SERVICEPORT, this.servicePort)
                .add(Field.TIMEOUTSECONDS, this.timeoutSeconds)
                .add(Field.CONFIGREQUESTTIMEOUTMS, this.configRequestTimeOutMs)
                .add(Field.MODELS, this.models)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a builder from an existing config, so callers can change one setting and keep the
     * rest.
     */
    public static Builder builder(MeldavikDriverConfig copy) {
        return new Builder(copy);
    }
}
