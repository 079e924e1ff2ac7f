// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type SearchState, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike xjc enums, this has no value() or fromValue() methods.
 */
@XmlType(name = "SearchState")
@XmlEnum
public enum SearchState {

    @XmlEnumValue("Queued")
    QUEUED,
    @XmlEnumValue("Searching")
    SEARCHING,
    @XmlEnumValue("Completed")
    COMPLETED,
    @XmlEnumValue("Unknown")
    UNKNOWN
}
