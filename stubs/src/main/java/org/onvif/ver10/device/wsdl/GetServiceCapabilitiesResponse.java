// Stand-in for the generated JAXB binding of the onvif ver10 device service (tds): element GetServiceCapabilitiesResponse, written from its callers.
package org.onvif.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "capabilities"
})
@XmlRootElement(name = "GetServiceCapabilitiesResponse")
public class GetServiceCapabilitiesResponse {

    @XmlElement(name = "Capabilities", required = true)
    protected DeviceServiceCapabilities capabilities;

    public DeviceServiceCapabilities getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(DeviceServiceCapabilities value) {
        this.capabilities = value;
    }

}
