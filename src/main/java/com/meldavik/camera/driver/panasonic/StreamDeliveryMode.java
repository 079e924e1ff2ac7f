/*
 * Converts delivery codes in both directions. fromString reads a getinfo value leniently, and
 * toString writes the code back out, so a mode that was read can be sent back in a form field
 * unchanged.
 */
package com.meldavik.camera.driver.panasonic;

/**
 * How the camera delivers a stream, as getinfo reports it ("sDelivery_h264", "sDelivery") and the
 * set_h264/set_mpeg/set_jpeg form field "<format>_unimulti" takes it. toString gives the device's
 * code.
 */
public enum StreamDeliveryMode {
    UNICAST_AUTO("uni"),
    UNICAST_MANUAL("uni_manual"),
    MULTICAST("multi"),
    UNKNOWN("unknown");

    private final String code;

    StreamDeliveryMode(String code) {
        this.code = code;
    }

    /**
     * Codes the camera does not use give UNKNOWN.
     */
    public static StreamDeliveryMode fromString(String value) {
        // "MULTI" matches MULTICAST because case is ignored; the literal "unknown" maps to UNKNOWN
        // through its own code.
        for (StreamDeliveryMode mode : values()) {
            if (mode.code.equalsIgnoreCase(value)) {
                return mode;
            }
        }
        return UNKNOWN;
    }

    /**
     * Returns the device code, such as "uni_manual", instead of the constant name, so string
     * concatenation and formatting produce what the camera expects.
     */
    @Override
    public String toString() {
        return code;
    }
}
