// Stand-in for the generated JAXB binding of the device's ScriptControl:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.scriptcontrol._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"scriptName"})
@XmlRootElement(name = "DeleteScript")
public class DeleteScript {

    protected String scriptName;

    public String getScriptName() {
        return scriptName;
    }

    public void setScriptName(String value) {
        this.scriptName = value;
    }
}
