// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type IPType, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * This stub has no value() or fromValue(), unlike the generated enum.
 */
@XmlType(name = "IPType")
@XmlEnum
public enum IPType {

    @XmlEnumValue("IPv4")
    I_PV_4,
    @XmlEnumValue("IPv6")
    I_PV_6
}
