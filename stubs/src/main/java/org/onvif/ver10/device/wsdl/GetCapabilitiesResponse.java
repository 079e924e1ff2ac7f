// Stand-in for the generated JAXB binding of the onvif ver10 device service (tds): element GetCapabilitiesResponse, written from its callers.
package org.onvif.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.Capabilities;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "capabilities"
})
@XmlRootElement(name = "GetCapabilitiesResponse")
public class GetCapabilitiesResponse {

    @XmlElement(name = "Capabilities", required = true)
    protected Capabilities capabilities;

    public Capabilities getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(Capabilities value) {
        this.capabilities = value;
    }

}
