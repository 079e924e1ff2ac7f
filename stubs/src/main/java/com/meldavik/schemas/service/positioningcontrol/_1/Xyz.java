// Stand-in for the generated JAXB binding of the device's PositioningControl:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.positioningcontrol._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Xyz", propOrder = {"x", "y", "z"})
public class Xyz {

    protected Integer x;

    protected Integer y;

    protected Integer z;

    public Integer getX() {
        return x;
    }

    public void setX(Integer value) {
        this.x = value;
    }

    public Integer getY() {
        return y;
    }

    public void setY(Integer value) {
        this.y = value;
    }

    public Integer getZ() {
        return z;
    }

    public void setZ(Integer value) {
        this.z = value;
    }
}
