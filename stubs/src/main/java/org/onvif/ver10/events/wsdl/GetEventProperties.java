// Stand-in for the generated JAXB binding of the onvif ver10 events service (tev): element GetEventProperties, written from its callers.
package org.onvif.ver10.events.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "GetEventProperties")
public class GetEventProperties {

}
