// Stand-in for the generated JAXB binding of the device's ScriptControl:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.scriptcontrol._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"scriptList"})
@XmlRootElement(name = "QueryScriptsResponse")
public class QueryScriptsResponse {

    protected ScriptList scriptList;

    public ScriptList getScriptList() {
        return scriptList;
    }

    public void setScriptList(ScriptList value) {
        this.scriptList = value;
    }
}
