// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type AudioEncoding, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike the real enum, this stub has no value() or fromValue(String), so valueOf takes Java names
 * such as G_711, not G711.
 */
@XmlType(name = "AudioEncoding")
@XmlEnum
public enum AudioEncoding {

    @XmlEnumValue("G711")
    G_711,
    @XmlEnumValue("G726")
    G_726,
    AAC
}
