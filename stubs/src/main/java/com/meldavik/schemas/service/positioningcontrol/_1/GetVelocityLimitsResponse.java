// Stand-in for the generated JAXB binding of the device's PositioningControl:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.positioningcontrol._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"velocityLimits"})
@XmlRootElement(name = "GetVelocityLimitsResponse")
public class GetVelocityLimitsResponse {

    protected VelocityLimits velocityLimits;

    public VelocityLimits getVelocityLimits() {
        return velocityLimits;
    }

    public void setVelocityLimits(VelocityLimits value) {
        this.velocityLimits = value;
    }
}
