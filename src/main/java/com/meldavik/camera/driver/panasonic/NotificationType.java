/*
 * Maps a numeric notification code to its kind with a linear scan of the constants. It falls back
 * to UNKNOWN, so a new or corrupt code never throws.
 */
package com.meldavik.camera.driver.panasonic;

/**
 * The kind of a notification the camera pushes, bits 7-5 of its byte 12: an alarm terminal going
 * from high to low or from low to high, or video motion detection. Every other code is UNKNOWN.
 */
public enum NotificationType {
    UNKNOWN(0),
    ALARM_HIGH_TO_LOW(1),
    ALARM_LOW_TO_HIGH(2),
    VMD_ALARM(3);

    private final int code;

    NotificationType(int code) {
        this.code = code;
    }

    /**
     * Any code outside 1..3 gives UNKNOWN, the same as code 0: for example 3 gives VMD_ALARM,
     * while 5 or -1 gives UNKNOWN.
     */
    public static NotificationType fromInt(int code) {
        for (NotificationType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
