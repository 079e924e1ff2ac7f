// Stand-in for the generated JAXB binding of the device's SoftwareUpdate:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.softwareupdate._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "GetModules")
public class GetModules {
}
