// Stand-in for the generated JAXB binding of the device's CameraConfiguration:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.cameraconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CameraConfig", propOrder = {"controlMode", "cameraType", "distinguishers"})
public class CameraConfig {

    protected ConfigurableInt controlMode;

    protected ConfigurableInt cameraType;

    protected Distinguishers distinguishers;

    public ConfigurableInt getControlMode() {
        return controlMode;
    }

    public void setControlMode(ConfigurableInt value) {
        this.controlMode = value;
    }

    public ConfigurableInt getCameraType() {
        return cameraType;
    }

    public void setCameraType(ConfigurableInt value) {
        this.cameraType = value;
    }

    public Distinguishers getDistinguishers() {
        return distinguishers;
    }

    public void setDistinguishers(Distinguishers value) {
        this.distinguishers = value;
    }
}
