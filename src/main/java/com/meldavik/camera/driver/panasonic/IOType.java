/*
 * Turns the terminal type tokens of a capability reply into constants by matching each constant's
 * code without regard to case. Unlike StreamMode, an unmatched token throws instead of falling
 * back to a default.
 */
package com.meldavik.camera.driver.panasonic;

/**
 * What an I/O terminal can be, the tokens of get_capability's "video_server.peripheral.io.trm<n>".
 */
public enum IOType {
    ALARM_IN("alarm_in"),
    ALARM_OUT("alarm_out"),
    AUX_OUT("aux_out");

    private final String code;

    IOType(String code) {
        this.code = code;
    }

    /**
     * Throws IllegalArgumentException for a token that is none of these.
     */
    public static IOType fromString(String value) {
        // "ALARM_IN" matches alarm_in because case is ignored; a null token matches nothing and
        // throws.
        for (IOType type : values()) {
            if (type.code.equalsIgnoreCase(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException(String.format("Unknown I/O type '%s'", value));
    }
}
