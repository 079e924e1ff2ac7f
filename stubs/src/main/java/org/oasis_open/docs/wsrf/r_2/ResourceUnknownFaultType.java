// Stand-in for the generated JAXB binding of WS-Resource (wsrf-r): element ResourceUnknownFault, written from its callers.
package org.oasis_open.docs.wsrf.r_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A root element, so a fault detail holding wsrf-r:ResourceUnknownFault comes back as this bean.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResourceUnknownFaultType")
@XmlRootElement(name = "ResourceUnknownFault")
public class ResourceUnknownFaultType {

}
