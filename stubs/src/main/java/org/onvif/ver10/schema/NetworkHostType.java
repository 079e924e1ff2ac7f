// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type NetworkHostType, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "NetworkHostType")
@XmlEnum
public enum NetworkHostType {

    @XmlEnumValue("IPv4")
    I_PV_4("IPv4"),
    @XmlEnumValue("IPv6")
    I_PV_6("IPv6"),
    @XmlEnumValue("DNS")
    DNS("DNS");

    private final String value;

    NetworkHostType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static NetworkHostType fromValue(String v) {
        for (NetworkHostType c : NetworkHostType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
