/*
 * Turns the PTZ command tokens of a capability reply into constants, matching each constant's code
 * without regard to case. A token the enum does not list throws, so a caller reading a list of
 * tokens must catch the exception for each token if it wants to skip unknown ones.
 */
package com.meldavik.camera.driver.panasonic;

/**
 * The PTZ command sets a camera offers, the tokens of get_capability's
 * "video_server.cam_ctrl.ptz.command": camctrl, the default zoom, and direct control with speeds of
 * -256..256 given as "dpan"/"dtilt" or "rpan"/"rtilt".
 */
public enum PtzCommandType {
    CAMCTRL("camctrl"),
    DEFAULT_ZOOM("default_zoom"),
    DIRECT_256D("direct_256d"),
    DIRECT_256R("direct_256r");

    private final String code;

    PtzCommandType(String code) {
        this.code = code;
    }

    /**
     * Throws IllegalArgumentException for a token that is none of these.
     */
    public static PtzCommandType fromString(String value) {
        // A null token or an unlisted one, such as an unknown command set, throws
        // IllegalArgumentException.
        for (PtzCommandType type : values()) {
            if (type.code.equalsIgnoreCase(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException(String.format("Unknown PTZ command '%s'", value));
    }
}
