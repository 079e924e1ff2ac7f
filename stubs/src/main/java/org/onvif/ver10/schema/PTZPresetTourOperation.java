// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type PTZPresetTourOperation, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike xjc enums, this has no value() or fromValue() methods.
 */
@XmlType(name = "PTZPresetTourOperation")
@XmlEnum
public enum PTZPresetTourOperation {

    @XmlEnumValue("Start")
    START,
    @XmlEnumValue("Stop")
    STOP,
    @XmlEnumValue("Pause")
    PAUSE,
    @XmlEnumValue("Extended")
    EXTENDED
}
