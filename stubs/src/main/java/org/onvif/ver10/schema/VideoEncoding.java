// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type VideoEncoding, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The stub has no value() or fromValue() methods, which xjc generates for enums.
 */
@XmlType(name = "VideoEncoding")
@XmlEnum
public enum VideoEncoding {

    JPEG,
    @XmlEnumValue("MPEG4")
    MPEG_4,
    @XmlEnumValue("H264")
    H_264
}
