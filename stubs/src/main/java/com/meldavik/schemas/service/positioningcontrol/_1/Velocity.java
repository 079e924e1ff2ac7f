// Stand-in for the generated JAXB binding of the device's PositioningControl:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.positioningcontrol._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Velocity", propOrder = {"rotation"})
public class Velocity {

    protected Xyz rotation;

    public Xyz getRotation() {
        return rotation;
    }

    public void setRotation(Xyz value) {
        this.rotation = value;
    }
}
