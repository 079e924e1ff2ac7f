// Stand-in for the generated JAXB binding of the onvif ver10 media service (trt): element SetVideoEncoderConfigurationResponse, written from its callers.
package org.onvif.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "SetVideoEncoderConfigurationResponse")
public class SetVideoEncoderConfigurationResponse {

}
