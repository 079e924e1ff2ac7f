// Stand-in for the generated JAXB binding of the device's VideoOutput:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.videooutput._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamQuery")
public class StreamQuery {
}
