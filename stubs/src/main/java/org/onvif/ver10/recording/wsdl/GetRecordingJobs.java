// Stand-in for the generated JAXB binding of the onvif ver10 recording service (trc): element GetRecordingJobs, written from its callers.
package org.onvif.ver10.recording.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "GetRecordingJobs")
public class GetRecordingJobs {

}
