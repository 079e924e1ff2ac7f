// Stand-in for the generated JAXB binding of the device's AudioOutput:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.audiooutput._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamParameters", propOrder = {"audioQuality", "streamSession"})
public class StreamParameters {

    protected AudioQuality audioQuality;

    protected StreamSession streamSession;

    public AudioQuality getAudioQuality() {
        return audioQuality;
    }

    public void setAudioQuality(AudioQuality value) {
        this.audioQuality = value;
    }

    public StreamSession getStreamSession() {
        return streamSession;
    }

    public void setStreamSession(StreamSession value) {
        this.streamSession = value;
    }
}
