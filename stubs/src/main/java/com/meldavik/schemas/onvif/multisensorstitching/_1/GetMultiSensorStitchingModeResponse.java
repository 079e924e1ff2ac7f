// Stand-in for the generated JAXB binding of the device's multi-sensor stitching ONVIF extension (SOAP 1.2), written from its callers.
package com.meldavik.schemas.onvif.multisensorstitching._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"stitchingMode"})
@XmlRootElement(name = "GetMultiSensorStitchingModeResponse")
public class GetMultiSensorStitchingModeResponse {

    @XmlElement(name = "StitchingMode")
    protected MultiSensorStitchingMode stitchingMode;

    public MultiSensorStitchingMode getStitchingMode() {
        return stitchingMode;
    }

    public void setStitchingMode(MultiSensorStitchingMode value) {
        this.stitchingMode = value;
    }
}
