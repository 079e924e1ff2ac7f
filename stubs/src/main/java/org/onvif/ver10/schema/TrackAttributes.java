// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type TrackAttributes, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike the generated class, this has no MetadataAttributes or Extension elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TrackAttributes", propOrder = {
    "trackInformation",
    "videoAttributes",
    "audioAttributes"
})
public class TrackAttributes {

    @XmlElement(name = "TrackInformation", required = true)
    protected TrackInformation trackInformation;

    @XmlElement(name = "VideoAttributes")
    protected VideoAttributes videoAttributes;

    @XmlElement(name = "AudioAttributes")
    protected AudioAttributes audioAttributes;

    public TrackInformation getTrackInformation() {
        return trackInformation;
    }

    public void setTrackInformation(TrackInformation value) {
        this.trackInformation = value;
    }

    public VideoAttributes getVideoAttributes() {
        return videoAttributes;
    }

    public void setVideoAttributes(VideoAttributes value) {
        this.videoAttributes = value;
    }

    public AudioAttributes getAudioAttributes() {
        return audioAttributes;
    }

    public void setAudioAttributes(AudioAttributes value) {
        this.audioAttributes = value;
    }

}
