// Stand-in for the generated JAXB binding of the device's PositioningControl:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.positioningcontrol._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VelocityLimits", propOrder = {"rotation"})
public class VelocityLimits {

    protected AxisLimits rotation;

    public AxisLimits getRotation() {
        return rotation;
    }

    public void setRotation(AxisLimits value) {
        this.rotation = value;
    }
}
