// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type TransportProtocol, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * The stub has no value() or fromValue() methods, which xjc generates for every enum, returning
 * name() and calling valueOf().
 */
@XmlType(name = "TransportProtocol")
@XmlEnum
public enum TransportProtocol {

    UDP,
    TCP,
    RTSP,
    HTTP
}
