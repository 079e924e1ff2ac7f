// Stand-in for the generated JAXB binding of the device's RelayArrayConfiguration:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.relayarrayconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "GetArraySize")
public class GetArraySize {
}
