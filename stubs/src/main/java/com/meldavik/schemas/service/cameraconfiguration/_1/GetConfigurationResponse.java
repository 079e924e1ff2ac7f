// Stand-in for the generated JAXB binding of the device's CameraConfiguration:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.cameraconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"cameraConfig"})
@XmlRootElement(name = "GetConfigurationResponse")
public class GetConfigurationResponse {

    protected CameraConfig cameraConfig;

    public CameraConfig getCameraConfig() {
        return cameraConfig;
    }

    public void setCameraConfig(CameraConfig value) {
        this.cameraConfig = value;
    }
}
