// Stand-in for the generated JAXB binding of the device's ScriptControl:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.scriptcontrol._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"scriptQuery"})
@XmlRootElement(name = "QueryScripts")
public class QueryScripts {

    protected ScriptQuery scriptQuery;

    public ScriptQuery getScriptQuery() {
        return scriptQuery;
    }

    public void setScriptQuery(ScriptQuery value) {
        this.scriptQuery = value;
    }
}
