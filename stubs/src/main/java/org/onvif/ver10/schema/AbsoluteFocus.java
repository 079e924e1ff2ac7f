// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type AbsoluteFocus, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AbsoluteFocus", propOrder = {
    "position"
})
public class AbsoluteFocus {

    // No Speed element or getter, unlike the schema type.
    @XmlElement(name = "Position")
    protected float position;

    public void setPosition(float value) {
        this.position = value;
    }

}
