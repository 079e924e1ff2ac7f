// Stand-in for the generated JAXB binding of the device's ScriptControl:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.scriptcontrol._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Script", propOrder = {"name", "description"})
public class Script {

    protected String name;

    protected String description;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }
}
