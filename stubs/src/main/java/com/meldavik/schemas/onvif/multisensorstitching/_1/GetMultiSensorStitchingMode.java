// Stand-in for the generated JAXB binding of the device's multi-sensor stitching ONVIF extension (SOAP 1.2), written from its callers.
package com.meldavik.schemas.onvif.multisensorstitching._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "GetMultiSensorStitchingMode")
public class GetMultiSensorStitchingMode {
}
