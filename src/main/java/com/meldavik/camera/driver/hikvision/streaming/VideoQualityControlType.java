/*
 * With no annotations, these constants match the device's text by their exact names.
 */
package com.meldavik.camera.driver.hikvision.streaming;

/**
 * Constant or variable bit rate.
 */
public enum VideoQualityControlType {
    CBR,
    VBR
}
