// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type EventFilter, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import org.oasis_open.docs.wsn.b_2.FilterType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EventFilter")
public class EventFilter extends FilterType {

}
