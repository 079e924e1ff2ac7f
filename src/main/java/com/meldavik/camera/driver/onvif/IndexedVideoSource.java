/*
 * Wraps an ONVIF VideoSource together with its position among the device's sources.
 * OnvifCameraDevice.Builder requires that index to be at least 0 and derives the camera number
 * from it.
 */
package com.meldavik.camera.driver.onvif;

import org.onvif.ver10.schema.VideoSource;

public class IndexedVideoSource extends VideoSource {
    private int sourceIndex;

    /**
     * Copies the token, framerate, resolution, imaging, extension and the entries of the
     * other-attributes map from src, then records idx.
     */
    public IndexedVideoSource(VideoSource src, int idx){
        super();
        this.setToken(src.getToken());
        this.setFramerate(src.getFramerate());
        this.setResolution(src.getResolution());
        this.setImaging(src.getImaging());
        this.setExtension(src.getExtension());
        this.getOtherAttributes().putAll(src.getOtherAttributes());
        this.sourceIndex = idx;
    }

    /**
     * Leaves every VideoSource field unset; only the index is recorded.
     */
    public IndexedVideoSource(int index) {
        super();
        this.sourceIndex = index;
    }

    public int getSourceIndex() {
        return sourceIndex;
    }
}
