// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type RecordingJobConfiguration, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The generated class also binds Mode, Priority and Source, which are absent here.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecordingJobConfiguration", propOrder = {
    "recordingToken"
})
public class RecordingJobConfiguration {

    @XmlElement(name = "RecordingToken", required = true)
    protected String recordingToken;

    public String getRecordingToken() {
        return recordingToken;
    }

    public void setRecordingToken(String value) {
        this.recordingToken = value;
    }

}
