package com.meldavik.camera.onvif.profileg;

/**
 * A data source that streams one media profile of an ONVIF device and can name it.
 */
public interface MediaProfileTokenProvider {

    /**
     * @return the token of the media profile the source streams
     */
    String getMediaProfileToken();
}
