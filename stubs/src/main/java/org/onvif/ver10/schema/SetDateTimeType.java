// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type SetDateTimeType, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SetDateTimeType")
@XmlEnum
public enum SetDateTimeType {

    @XmlEnumValue("Manual")
    MANUAL("Manual"),
    @XmlEnumValue("NTP")
    NTP("NTP");

    private final String value;

    SetDateTimeType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static SetDateTimeType fromValue(String v) {
        for (SetDateTimeType c : SetDateTimeType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
