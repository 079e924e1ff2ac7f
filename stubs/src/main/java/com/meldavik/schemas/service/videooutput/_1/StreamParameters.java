// Stand-in for the generated JAXB binding of the device's VideoOutput:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.videooutput._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamParameters", propOrder = {"videoQuality", "compatability", "streamSession"})
public class StreamParameters {

    protected VideoQuality videoQuality;

    protected Compatability compatability;

    protected StreamSession streamSession;

    public VideoQuality getVideoQuality() {
        return videoQuality;
    }

    public void setVideoQuality(VideoQuality value) {
        this.videoQuality = value;
    }

    public Compatability getCompatability() {
        return compatability;
    }

    public void setCompatability(Compatability value) {
        this.compatability = value;
    }

    public StreamSession getStreamSession() {
        return streamSession;
    }

    public void setStreamSession(StreamSession value) {
        this.streamSession = value;
    }
}
