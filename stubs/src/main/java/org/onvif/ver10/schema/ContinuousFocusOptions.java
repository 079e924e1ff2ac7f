// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type ContinuousFocusOptions, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContinuousFocusOptions", propOrder = {
    "speed"
})
public class ContinuousFocusOptions {

    @XmlElement(name = "Speed", required = true)
    protected FloatRange speed;

    public FloatRange getSpeed() {
        return speed;
    }

    public void setSpeed(FloatRange value) {
        this.speed = value;
    }

}
