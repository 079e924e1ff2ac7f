// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type CapabilityCategory, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike the real enum, this stub lacks value() and fromValue(String).
 */
@XmlType(name = "CapabilityCategory")
@XmlEnum
public enum CapabilityCategory {

    @XmlEnumValue("All")
    ALL,
    @XmlEnumValue("Analytics")
    ANALYTICS,
    @XmlEnumValue("Device")
    DEVICE,
    @XmlEnumValue("Events")
    EVENTS,
    @XmlEnumValue("Imaging")
    IMAGING,
    @XmlEnumValue("Media")
    MEDIA,
    PTZ
}
