// Stand-in for the generated JAXB binding of the device's SoftwareUpdate:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.softwareupdate._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ModuleCatalog", propOrder = {"packageVersion"})
public class ModuleCatalog {

    protected String packageVersion;

    public String getPackageVersion() {
        return packageVersion;
    }

    public void setPackageVersion(String value) {
        this.packageVersion = value;
    }
}
