/*
 * Holds the video settings of one streaming channel as Jackson reads them from XML: input, codec,
 * resolution, frame rate and bitrate. Primitive fields read 0 when their element is missing, while
 * the bitrate settings are boxed and come back as Optionals.
 */
package com.meldavik.camera.driver.hikvision.streaming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.Optional;

/**
 * POJO for the video settings of a streaming channel.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Video {

    @JacksonXmlProperty(localName = "videoInputChannelID")
    private int videoInputChannelId;

    /**
     * Maps the codec text through the JsonProperty names of VideoCodecType; it stays null when the
     * element is absent, and getCodec returns it bare.
     */
    @JacksonXmlProperty(localName = "videoCodecType")
    private VideoCodecType codec;

    @JacksonXmlProperty(localName = "videoResolutionWidth")
    private int resolutionWidth;

    @JacksonXmlProperty(localName = "videoResolutionHeight")
    private int resolutionHeight;

    /**
     * In hundredths of a frame per second, e.g. 2500 for 25 fps.
     */
    @JacksonXmlProperty(localName = "maxFrameRate")
    private int maxFramerate;

    @JacksonXmlProperty(localName = "videoQualityControlType")
    private VideoQualityControlType bitrateType;

    /**
     * kbps
     */
    @JacksonXmlProperty(localName = "constantBitRate")
    private Integer constantBitrate;

    /**
     * kbps
     */
    @JacksonXmlProperty(localName = "vbrUpperCap")
    private Integer vbrUpperCapability;

    public int getVideoInputChannelId() {
        return videoInputChannelId;
    }

    public VideoCodecType getCodec() {
        return codec;
    }

    public int getResolutionWidth() {
        return resolutionWidth;
    }

    public int getResolutionHeight() {
        return resolutionHeight;
    }

    /**
     * @return frames per second
     */
    public float getMaxFramerate() {
        // Divides by 100f so fractions survive: 2500 gives 25.0 and 2997 gives 29.97; a missing
        // element gives 0.0.
        return maxFramerate / 100f;
    }

    public Optional<VideoQualityControlType> getBitrateType() {
        return Optional.ofNullable(bitrateType);
    }

    public Optional<Integer> getConstantBitrate() {
        return Optional.ofNullable(constantBitrate);
    }

    public Optional<Integer> getVbrUpperCapability() {
        return Optional.ofNullable(vbrUpperCapability);
    }
}
