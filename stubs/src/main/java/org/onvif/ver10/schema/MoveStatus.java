// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type MoveStatus, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Lacks value() and fromValue(), unlike the generated enum.
 */
@XmlType(name = "MoveStatus")
@XmlEnum
public enum MoveStatus {

    IDLE,
    MOVING,
    UNKNOWN
}
