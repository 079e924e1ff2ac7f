/*
 * Send getValue, not the ordinal, so the codes stay right even if the constants are reordered.
 */
package com.meldavik.camera.driver.meldavik.ptz;

/**
 * The focus moves of the lens control service, with the codes it takes as nearFar.
 */
public enum FocusAction {
    STOP(0),
    NEAR(1),
    FAR(2);

    private final int value;

    FocusAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
