// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type Vector1D, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The stub binds only x and leaves out the optional space attribute of the schema type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Vector1D")
public class Vector1D {

    @XmlAttribute(name = "x", required = true)
    protected float x;

    public float getX() {
        return x;
    }

    public void setX(float value) {
        this.x = value;
    }

}
