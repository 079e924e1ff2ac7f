// Stand-in for the generated JAXB binding of the device's PresetControl:2 SOAP service, written from its callers.
package com.meldavik.schemas.service.presetcontrol._2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NameList", propOrder = {"name"})
public class NameList {

    protected List<Name> name;

    public List<Name> getName() {
        if (name == null) {
            name = new ArrayList<>();
        }
        return name;
    }
}
