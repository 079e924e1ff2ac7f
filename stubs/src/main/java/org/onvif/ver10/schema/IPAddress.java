// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type IPAddress, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IPAddress", propOrder = {
    "type",
    "iPv4Address",
    "iPv6Address"
})
public class IPAddress {

    @XmlElement(name = "Type", required = true)
    protected IPType type;

    @XmlElement(name = "IPv4Address")
    protected String iPv4Address;

    @XmlElement(name = "IPv6Address")
    protected String iPv6Address;

    public IPType getType() {
        return type;
    }

    public void setType(IPType value) {
        this.type = value;
    }

    public String getIPv4Address() {
        return iPv4Address;
    }

    public void setIPv4Address(String value) {
        this.iPv4Address = value;
    }

    // This stub has no getIPv6Address, unlike the real class, which has one.
    public void setIPv6Address(String value) {
        this.iPv6Address = value;
    }

}
