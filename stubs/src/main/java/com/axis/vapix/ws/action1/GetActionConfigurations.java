// Stand-in for the generated JAXB binding of the VAPIX action service (action1): element GetActionConfigurations, written from its callers.
package com.axis.vapix.ws.action1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "GetActionConfigurations")
public class GetActionConfigurations {
}
