// Stand-in for the generated JAXB binding of the device's CameraConfiguration:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.cameraconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Distinguishers", propOrder = {"fixed", "ptz", "dome", "viewobject"})
public class Distinguishers {

    protected Integer fixed;

    protected Integer ptz;

    protected Integer dome;

    protected Integer viewobject;

    public Integer getFixed() {
        return fixed;
    }

    public void setFixed(Integer value) {
        this.fixed = value;
    }

    public Integer getPtz() {
        return ptz;
    }

    public void setPtz(Integer value) {
        this.ptz = value;
    }

    public Integer getDome() {
        return dome;
    }

    public void setDome(Integer value) {
        this.dome = value;
    }

    public Integer getViewobject() {
        return viewobject;
    }

    public void setViewobject(Integer value) {
        this.viewobject = value;
    }
}
