// Stand-in for the generated JAXB binding of the onvif ver20 PTZ service (tptz): element GotoHomePositionResponse, written from its callers.
package org.onvif.ver20.ptz.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "GotoHomePositionResponse")
public class GotoHomePositionResponse {

}
