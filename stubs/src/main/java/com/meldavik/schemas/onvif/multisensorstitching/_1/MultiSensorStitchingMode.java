// Stand-in for the generated JAXB binding of the device's multi-sensor stitching ONVIF extension (SOAP 1.2), written from its callers.
package com.meldavik.schemas.onvif.multisensorstitching._1;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "MultiSensorStitchingMode")
@XmlEnum
public enum MultiSensorStitchingMode {

    UNISTREAM,
    PANOMERSIVE;
}
