// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type GetRecordingJobsResponseItem, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The real class also binds JobToken, but this stub keeps only JobConfiguration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetRecordingJobsResponseItem", propOrder = {
    "jobConfiguration"
})
public class GetRecordingJobsResponseItem {

    @XmlElement(name = "JobConfiguration", required = true)
    protected RecordingJobConfiguration jobConfiguration;

    public RecordingJobConfiguration getJobConfiguration() {
        return jobConfiguration;
    }

    public void setJobConfiguration(RecordingJobConfiguration value) {
        this.jobConfiguration = value;
    }

}
