/*
 * Each JsonProperty gives the device's codec text, so "H.264" reads as H264, a spelling a constant
 * name cannot hold.
 */
package com.meldavik.camera.driver.hikvision.streaming;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The codecs the videoCodecType element names.
 */
public enum VideoCodecType {
    @JsonProperty("H.264")
    H264,
    @JsonProperty("MPEG4")
    MPEG4,
    @JsonProperty("MJPEG")
    MJPEG,
    @JsonProperty("H.265")
    H265
}
