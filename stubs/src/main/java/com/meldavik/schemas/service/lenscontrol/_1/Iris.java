// Stand-in for the generated JAXB binding of the device's LensControl:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.lenscontrol._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"openClose"})
@XmlRootElement(name = "Iris")
public class Iris {

    protected int openClose;

    public int getOpenClose() {
        return openClose;
    }

    public void setOpenClose(int value) {
        this.openClose = value;
    }
}
