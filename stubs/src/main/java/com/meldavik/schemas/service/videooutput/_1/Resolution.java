// Stand-in for the generated JAXB binding of the device's VideoOutput:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.videooutput._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Resolution", propOrder = {"width", "height"})
public class Resolution {

    protected Integer width;

    protected Integer height;

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer value) {
        this.width = value;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer value) {
        this.height = value;
    }
}
