// Stand-in for the generated JAXB binding of the onvif ver10 device service (tds): type DeviceServiceCapabilities, written from its callers.
package org.onvif.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceServiceCapabilities", propOrder = {
    "system"
})
public class DeviceServiceCapabilities {

    // Only System is bound; Network, Security and Misc, which the generated class also binds, are
    // skipped on unmarshal.
    @XmlElement(name = "System", required = true)
    protected SystemCapabilities system;

    public SystemCapabilities getSystem() {
        return system;
    }

    public void setSystem(SystemCapabilities value) {
        this.system = value;
    }

}
