// Stand-in for the generated JAXB binding of the device's MeldavikConfiguration:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.pelcoconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"modelName"})
@XmlRootElement(name = "Restart")
public class Restart {

    protected String modelName;

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String value) {
        this.modelName = value;
    }
}
