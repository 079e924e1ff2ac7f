/*
 * Maps each supported video encoding to its MIME media type under the "video" top-level type,
 * exposed through getMediaType.
 */
package com.meldavik.camera.driver.api;

import com.google.common.net.MediaType;

public enum VideoFormat
{
    H265(MediaType.create("video", "h265")), 
    H264(MediaType.create("video", "h264")), 
    MPEG4(MediaType.create("video", "mp4v-es")), 
    MJPEG(MediaType.create("video", "jpeg"));

    private final MediaType mediaType;

    VideoFormat(MediaType mediaType)
    {
        this.mediaType = mediaType;
    }

    public MediaType getMediaType()
    {
        return mediaType;
    }
}
