/*
 * Holds shared string constants: lowercase manufacturer names, and the key CONFIG_PROP, under
 * which OnvifCameraDevice.init reads the OnvifDriverConfiguration from the driver context.
 */
package com.meldavik.camera.driver.onvif;

public final class Constants {
    public static final String BOSCH_MANUFACTURER_NAME        = "bosch";
    public static final String HONEYWELL_MANUFACTURER_NAME    = "honeywell";
    public static final String HIKVISION_MANUFACTURER_NAME    = "hikvision";
    public static final String SONY_MANUFACTURER_NAME         = "sony";
    public static final String AXIS_MANUFACTURER_NAME         = "axis";
    public static final String ONCAM_MANUFACTURER_NAME        = "oncam grandeye";
    public static final String ARECONT_MANUFACTURER_NAME      = "arecont vision";

    public static final String CONFIG_PROP                    = "CONFIG";

    /**
     * The private constructor stops the holder from being instantiated.
     */
    private Constants(){}
}
