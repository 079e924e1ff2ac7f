// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type Mpeg4Profile, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Mpeg4Profile")
@XmlEnum
public enum Mpeg4Profile {

    SP("SP"),
    ASP("ASP");

    private final String value;

    Mpeg4Profile(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static Mpeg4Profile fromValue(String v) {
        for (Mpeg4Profile c: Mpeg4Profile.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
