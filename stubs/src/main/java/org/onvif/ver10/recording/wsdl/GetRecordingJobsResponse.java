// Stand-in for the generated JAXB binding of the onvif ver10 recording service (trc): element GetRecordingJobsResponse, written from its callers.
package org.onvif.ver10.recording.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.GetRecordingJobsResponseItem;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "jobItem"
})
@XmlRootElement(name = "GetRecordingJobsResponse")
public class GetRecordingJobsResponse {

    @XmlElement(name = "JobItem")
    protected List<GetRecordingJobsResponseItem> jobItem;

    public List<GetRecordingJobsResponseItem> getJobItem() {
        if (jobItem == null) {
            jobItem = new ArrayList<>();
        }
        return this.jobItem;
    }

}
