/*
 * Names the features in a model's quirks and converts them both ways between text and constants.
 */
package com.meldavik.camera.driver.meldavik;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

/**
 * Features a camera model claims but does not handle, as listed for the model in the quirks
 * ("blacklists"); each one removes capabilities or a transport.
 */
public enum BlacklistEnum {
        PTZ,
        UDP_PTZ,
        STREAM_SETTINGS,
        ABSOLUTE_POSITION,
        ZOOM_VELOCITY,
        PATTERNS,
        PRESETS,
        PRESET_CREATE,
        VIEW_OBJECT;

        private static final EnumUtil<BlacklistEnum> mapper = new EnumUtil<>(BlacklistEnum.values());

        /**
         * Upper-cases the text before the lookup, so "udp_ptz" and "UDP_PTZ" both find UDP_PTZ;
         * the lookup goes through one EnumUtil built from all constants, and null text throws in
         * toUpperCase.
         */
        public static Optional<BlacklistEnum> fromString(String string) {
            return mapper.fromName(string.toUpperCase());
        }

        /**
         * The JSON spelling is the lower-case name, for example "udp_ptz".
         */
        @JsonValue
        @Override
        public String toString() {
            return this.name().toLowerCase();
        }
    }
