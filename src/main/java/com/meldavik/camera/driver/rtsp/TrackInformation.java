/*
 * An immutable value holding a track's 1-based number, its media type and, when known, its SDP
 * rtpmap. All fields are final and set only in the constructor, and toString prints an absent
 * rtpmap as null.
 */
package com.meldavik.camera.driver.rtsp;

import com.google.common.base.MoreObjects;
import com.google.common.net.MediaType;
import com.meldavik.stargate.media.rtsp.SdpRtpMap;

import java.util.Optional;

/**
 * What a media receiver is told about the track a pipeline carries.
 */
public class TrackInformation {

    private final int trackNumber;
    private final MediaType mediaType;
    /**
     * Empty when no rtpmap is known. Callers pass Optional.empty() rather than null, because
     * toString calls orElse on it.
     */
    private final Optional<SdpRtpMap> rtpMap;

    /**
     * @param trackNumber 1-based, as the data source numbers its video tracks
     */
    public TrackInformation(int trackNumber, MediaType mediaType, Optional<SdpRtpMap> rtpMap) {
        this.trackNumber = trackNumber;
        this.mediaType = mediaType;
        this.rtpMap = rtpMap;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public Optional<SdpRtpMap> getRtpMap() {
        return rtpMap;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                          .add("track", trackNumber)
                          .add("mediaType", mediaType)
                          .add("rtpMap", rtpMap.orElse(null))
                          .toString();
    }
}
