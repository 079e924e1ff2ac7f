/*
 * CLOSE is 1 and OPEN is 2; send getValue, which ties each constant to its code whatever the
 * declaration order.
 */
package com.meldavik.camera.driver.meldavik.ptz;

/**
 * The iris moves of the lens control service, with the codes it takes as openClose.
 */
public enum IrisAction {
    STOP(0),
    CLOSE(1),
    OPEN(2);

    private final int value;

    IrisAction(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
