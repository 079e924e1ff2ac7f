// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type NetworkInterface, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The generated class also has Link, IPv4, IPv6 and Extension.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NetworkInterface", propOrder = {
    "enabled",
    "info"
})
public class NetworkInterface extends DeviceEntity {

    @XmlElement(name = "Enabled")
    protected boolean enabled;

    @XmlElement(name = "Info")
    protected NetworkInterfaceInfo info;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public NetworkInterfaceInfo getInfo() {
        return info;
    }

    public void setInfo(NetworkInterfaceInfo value) {
        this.info = value;
    }

}
