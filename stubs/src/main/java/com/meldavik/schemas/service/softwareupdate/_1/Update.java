// Stand-in for the generated JAXB binding of the device's SoftwareUpdate:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.softwareupdate._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"modelName", "manifestURL", "updateURL", "backoffInterval"})
@XmlRootElement(name = "Update")
public class Update {

    protected String modelName;

    protected String manifestURL;

    protected String updateURL;

    protected int backoffInterval;

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String value) {
        this.modelName = value;
    }

    public String getManifestURL() {
        return manifestURL;
    }

    public void setManifestURL(String value) {
        this.manifestURL = value;
    }

    public String getUpdateURL() {
        return updateURL;
    }

    public void setUpdateURL(String value) {
        this.updateURL = value;
    }

    public int getBackoffInterval() {
        return backoffInterval;
    }

    public void setBackoffInterval(int value) {
        this.backoffInterval = value;
    }
}
