// Stand-in for the generated JAXB binding of the device's PresetControl:2 SOAP service, written from its callers.
package com.meldavik.schemas.service.presetcontrol._2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"preset"})
@XmlRootElement(name = "SetPreset2")
public class SetPreset2 {

    protected SetPreset preset;

    public SetPreset getPreset() {
        return preset;
    }

    public void setPreset(SetPreset value) {
        this.preset = value;
    }
}
