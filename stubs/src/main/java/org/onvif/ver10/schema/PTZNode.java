// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type PTZNode, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike the generated PTZNode, this stub has no Name, AuxiliaryCommands or Extension elements, so
 * those values are never bound.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PTZNode", propOrder = {
    "supportedPTZSpaces",
    "maximumNumberOfPresets",
    "homeSupported"
})
public class PTZNode extends DeviceEntity {

    @XmlElement(name = "SupportedPTZSpaces", required = true)
    protected PTZSpaces supportedPTZSpaces;

    @XmlElement(name = "MaximumNumberOfPresets")
    protected int maximumNumberOfPresets;

    @XmlElement(name = "HomeSupported")
    protected boolean homeSupported;

    public PTZSpaces getSupportedPTZSpaces() {
        return supportedPTZSpaces;
    }

    public void setSupportedPTZSpaces(PTZSpaces value) {
        this.supportedPTZSpaces = value;
    }

    public int getMaximumNumberOfPresets() {
        return maximumNumberOfPresets;
    }

    public void setMaximumNumberOfPresets(int value) {
        this.maximumNumberOfPresets = value;
    }

    public boolean isHomeSupported() {
        return homeSupported;
    }

    public void setHomeSupported(boolean value) {
        this.homeSupported = value;
    }

}
