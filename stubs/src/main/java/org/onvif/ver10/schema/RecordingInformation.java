// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type RecordingInformation, written from its callers.
package org.onvif.ver10.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Unlike the generated class, this has no Source, Content or RecordingStatus elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecordingInformation", propOrder = {
    "recordingToken",
    "earliestRecording",
    "latestRecording",
    "track"
})
public class RecordingInformation {

    @XmlElement(name = "RecordingToken", required = true)
    protected String recordingToken;

    @XmlElement(name = "EarliestRecording")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar earliestRecording;

    @XmlElement(name = "LatestRecording")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar latestRecording;

    @XmlElement(name = "Track")
    protected List<TrackInformation> track;

    public String getRecordingToken() {
        return recordingToken;
    }

    public void setRecordingToken(String value) {
        this.recordingToken = value;
    }

    public XMLGregorianCalendar getEarliestRecording() {
        return earliestRecording;
    }

    public void setEarliestRecording(XMLGregorianCalendar value) {
        this.earliestRecording = value;
    }

    public XMLGregorianCalendar getLatestRecording() {
        return latestRecording;
    }

    public void setLatestRecording(XMLGregorianCalendar value) {
        this.latestRecording = value;
    }

    public List<TrackInformation> getTrack() {
        if (track == null) {
            track = new ArrayList<>();
        }
        return this.track;
    }

}
