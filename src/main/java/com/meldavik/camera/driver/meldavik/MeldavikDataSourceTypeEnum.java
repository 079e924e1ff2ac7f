/*
 * Has only these two transports, with no codes or text of their own.
 */
package com.meldavik.camera.driver.meldavik;

/**
 * How a stream endpoint is served: over RTSP, or over HTTP (such as JPEG snapshots).
 */
public enum MeldavikDataSourceTypeEnum {
    RTSP,
    HTTP
}
