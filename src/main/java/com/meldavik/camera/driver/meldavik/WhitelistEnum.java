/*
 * Names optional camera features: toString gives the lower-case form used in JSON, and fromString
 * upper-cases its input before the lookup, so "enable_disable_digital_zoom" maps back to its
 * constant.
 */
package com.meldavik.camera.driver.meldavik;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum WhitelistEnum {
        ENABLE_DISABLE_DIGITAL_ZOOM;

        private static final EnumUtil<WhitelistEnum> mapper = new EnumUtil<>(WhitelistEnum.values());

        public static Optional<WhitelistEnum> fromString(String string) {
            return mapper.fromName(string.toUpperCase());
        }

        @JsonValue
        @Override
        public String toString() {
            return this.name().toLowerCase();
        }
    }
