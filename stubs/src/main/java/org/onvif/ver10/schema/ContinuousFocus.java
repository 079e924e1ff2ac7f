// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type ContinuousFocus, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContinuousFocus", propOrder = {
    "speed"
})
public class ContinuousFocus {

    @XmlElement(name = "Speed")
    protected float speed;

    // This stub has no getSpeed, unlike the real class.
    public void setSpeed(float value) {
        this.speed = value;
    }

}
