// Stand-in for the generated JAXB binding of the device's ScriptControl:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.scriptcontrol._1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Scripts", propOrder = {"script"})
public class Scripts {

    protected List<Script> script;

    public List<Script> getScript() {
        if (script == null) {
            script = new ArrayList<>();
        }
        return script;
    }
}
