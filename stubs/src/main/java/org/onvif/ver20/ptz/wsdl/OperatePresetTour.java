// Stand-in for the generated JAXB binding of the onvif ver20 PTZ service (tptz): element OperatePresetTour, written from its callers.
package org.onvif.ver20.ptz.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.PTZPresetTourOperation;

/**
 * Setters only; the generated class also has a getter for each field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "profileToken",
    "presetTourToken",
    "operation"
})
@XmlRootElement(name = "OperatePresetTour")
public class OperatePresetTour {

    @XmlElement(name = "ProfileToken", required = true)
    protected String profileToken;

    @XmlElement(name = "PresetTourToken", required = true)
    protected String presetTourToken;

    @XmlElement(name = "Operation", required = true)
    protected PTZPresetTourOperation operation;

    public void setProfileToken(String value) {
        this.profileToken = value;
    }

    public void setPresetTourToken(String value) {
        this.presetTourToken = value;
    }

    public void setOperation(PTZPresetTourOperation value) {
        this.operation = value;
    }

}
