// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type AbsoluteFocusOptions, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AbsoluteFocusOptions", propOrder = {
    "position"
})
public class AbsoluteFocusOptions {

    // No Speed range here, unlike the schema type.
    @XmlElement(name = "Position", required = true)
    protected FloatRange position;

    public FloatRange getPosition() {
        return position;
    }

    public void setPosition(FloatRange value) {
        this.position = value;
    }

}
