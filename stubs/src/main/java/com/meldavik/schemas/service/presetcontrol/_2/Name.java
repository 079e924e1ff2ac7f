// Stand-in for the generated JAXB binding of the device's PresetControl:2 SOAP service, written from its callers.
package com.meldavik.schemas.service.presetcontrol._2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Name", propOrder = {"id", "name"})
public class Name {

    protected int id;

    protected String name;

    public int getId() {
        return id;
    }

    public void setId(int value) {
        this.id = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }
}
