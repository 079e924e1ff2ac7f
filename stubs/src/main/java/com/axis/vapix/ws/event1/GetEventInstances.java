// Stand-in for the generated JAXB binding of the VAPIX event service (event1): element GetEventInstances, written from its callers.
package com.axis.vapix.ws.event1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "GetEventInstances")
public class GetEventInstances {
}
