// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type StreamType, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * This lacks the value() and fromValue() methods that xjc enums have.
 */
@XmlType(name = "StreamType")
@XmlEnum
public enum StreamType {

    @XmlEnumValue("RTP-Unicast")
    RTP_UNICAST,
    @XmlEnumValue("RTP-Multicast")
    RTP_MULTICAST
}
