// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type FindRecordingResultList, written from its callers.
package org.onvif.ver10.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The real class also binds SearchState, but this stub has only RecordingInformation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FindRecordingResultList", propOrder = {
    "recordingInformation"
})
public class FindRecordingResultList {

    @XmlElement(name = "RecordingInformation")
    protected List<RecordingInformation> recordingInformation;

    public List<RecordingInformation> getRecordingInformation() {
        if (recordingInformation == null) {
            recordingInformation = new ArrayList<>();
        }
        return this.recordingInformation;
    }

}
