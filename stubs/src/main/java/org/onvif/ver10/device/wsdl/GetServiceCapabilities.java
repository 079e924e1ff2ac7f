// Stand-in for the generated JAXB binding of the onvif ver10 device service (tds): element GetServiceCapabilities, written from its callers.
package org.onvif.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "GetServiceCapabilities")
public class GetServiceCapabilities {


}
