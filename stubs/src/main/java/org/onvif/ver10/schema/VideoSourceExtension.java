// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type VideoSourceExtension, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Empty in this stub, so the Imaging and Extension children of the schema type are not bound.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoSourceExtension")
public class VideoSourceExtension {

}
