/*
 * Maps the audio mode codes the camera reports to constants. fromString compares each constant's
 * code without regard to case and throws for anything else, so a caller must handle the exception
 * when a device reports a mode not listed here.
 */
package com.meldavik.camera.driver.panasonic;

/**
 * The camera's audio mode, getinfo's "aEnable": off, input only, or input and output (half or full
 * duplex).
 */
public enum AudioMode {
    OFF("off"),
    IN("in"),
    INOUT("inout"),
    INOUT_FULL("inout_full");

    private final String code;

    AudioMode(String code) {
        this.code = code;
    }

    /**
     * Throws IllegalArgumentException for a code that is none of these.
     */
    public static AudioMode fromString(String value) {
        // A null value never matches, because equalsIgnoreCase returns false for null, so null
        // also ends in the exception below.
        for (AudioMode mode : values()) {
            if (mode.code.equalsIgnoreCase(value)) {
                return mode;
            }
        }
        throw new IllegalArgumentException(String.format("Unknown audio mode '%s'", value));
    }
}
