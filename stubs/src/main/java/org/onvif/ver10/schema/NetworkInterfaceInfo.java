// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type NetworkInterfaceInfo, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The generated class also has Name and MTU.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NetworkInterfaceInfo", propOrder = {
    "hwAddress"
})
public class NetworkInterfaceInfo {

    @XmlElement(name = "HwAddress", required = true)
    protected String hwAddress;

    public String getHwAddress() {
        return hwAddress;
    }

    public void setHwAddress(String value) {
        this.hwAddress = value;
    }

}
