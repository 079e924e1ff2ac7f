// Stand-in for the generated JAXB binding of the device's StreamConfiguration:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.streamconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Resolution", propOrder = {"width", "height"})
public class Resolution {

    protected int width;

    protected int height;

    public int getWidth() {
        return width;
    }

    public void setWidth(int value) {
        this.width = value;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int value) {
        this.height = value;
    }
}
