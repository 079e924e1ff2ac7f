/*
 * Maps the stream mode code to a constant, matching without regard to case and falling back to
 * UNKNOWN, so parsing never throws on a mode the enum lacks.
 */
package com.meldavik.camera.driver.panasonic;

/**
 * The camera's stream mode, getinfo's "StreamMode".
 */
public enum StreamMode {
    H264("h264"),
    MPEG_4("mpeg4"),
    UNKNOWN("unknown");

    private final String code;

    StreamMode(String code) {
        this.code = code;
    }

    /**
     * Modes other than H.264 and MPEG-4 (such as JPEG only) give UNKNOWN.
     */
    public static StreamMode fromString(String value) {
        // A null value also gives UNKNOWN, since equalsIgnoreCase returns false for null.
        for (StreamMode mode : values()) {
            if (mode.code.equalsIgnoreCase(value)) {
                return mode;
            }
        }
        return UNKNOWN;
    }
}
