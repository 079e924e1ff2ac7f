// Stand-in for the generated JAXB binding of the pellatec ver10 schema (tt): type PTZNode, written from its callers.
package org.pellatec.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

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

    public int getMaximumNumberOfPresets() {
        return maximumNumberOfPresets;
    }

    public boolean isHomeSupported() {
        return homeSupported;
    }

}
