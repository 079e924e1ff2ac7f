/*
 * Maps the camera's audio encoding text to a constant; any text not listed falls back to UNKNOWN.
 */
package com.meldavik.camera.driver.panasonic;

/**
 * The camera's audio encoding, getinfo's "aEnc".
 */
public enum AudioEncoding {
    G_711("g711"),
    G_726("g726"),
    UNKNOWN("unknown");

    private final String code;

    AudioEncoding(String code) {
        this.code = code;
    }

    /**
     * The match ignores case, so "G711" gives G_711. Null, or any value not listed, gives UNKNOWN,
     * as does the text "unknown" itself.
     */
    public static AudioEncoding fromString(String value) {
        for (AudioEncoding encoding : values()) {
            if (encoding.code.equalsIgnoreCase(value)) {
                return encoding;
            }
        }
        return UNKNOWN;
    }
}
