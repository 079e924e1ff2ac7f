// Stand-in for the generated JAXB binding of the device's LensControl:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.lenscontrol._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"magnification"})
@XmlRootElement(name = "GetMaxMagResponse")
public class GetMaxMagResponse {

    protected float magnification;

    public float getMagnification() {
        return magnification;
    }

    public void setMagnification(float value) {
        this.magnification = value;
    }
}
