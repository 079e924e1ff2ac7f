// Stand-in for the generated JAXB binding of the device's LensControl:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.lenscontrol._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "GetMag")
public class GetMag {
}
