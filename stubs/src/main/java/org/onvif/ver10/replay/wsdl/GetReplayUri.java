// Stand-in for the generated JAXB binding of the onvif ver10 replay service (trp): element GetReplayUri, written from its callers.
package org.onvif.ver10.replay.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.StreamSetup;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "streamSetup",
    "recordingToken"
})
@XmlRootElement(name = "GetReplayUri")
public class GetReplayUri {

    @XmlElement(name = "StreamSetup", required = true)
    protected StreamSetup streamSetup;

    @XmlElement(name = "RecordingToken", required = true)
    protected String recordingToken;

    // Setters only; the generated class also has getStreamSetup and getRecordingToken.
    public void setStreamSetup(StreamSetup value) {
        this.streamSetup = value;
    }

    public void setRecordingToken(String value) {
        this.recordingToken = value;
    }

}
