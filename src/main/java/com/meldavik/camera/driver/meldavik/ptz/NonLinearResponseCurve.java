/*
 * Offers one static function and cannot be instantiated.
 */
package com.meldavik.camera.driver.meldavik.ptz;

/**
 * Shapes pan and tilt speeds for joystick control: the requested speed, as a share of the
 * camera's maximum, is squared, so small deflections move the camera slowly and precisely while
 * full deflection still reaches the maximum. The sign is kept.
 */
public final class NonLinearResponseCurve {

    private NonLinearResponseCurve() {
    }

    /**
     * For example, with a maximum of 100 a speed of 50 becomes 25 and 100 stays 100. Speeds beyond
     * the maximum are held to it; without a positive maximum the speed is returned unchanged.
     */
    public static int applyNonLinearResponseCurve(int velocity, int max) {
        if (max <= 0) {
            return velocity;
        }
        // Clamps the magnitude first, then squares the share: -30 with a maximum of 100 gives
        // share 0.3, 0.09 times 100 is 9, and the sign makes it -9; 250 is held to 100, and 0
        // stays 0 through signum.
        double share = Math.min(Math.abs(velocity), max) / (double) max;
        return (int) Math.signum(velocity) * (int) Math.round(share * share * max);
    }
}
