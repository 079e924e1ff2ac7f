// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type FocusConfiguration20, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The real class also binds AutoFocusMode, NearLimit and FarLimit, but this stub does not.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FocusConfiguration20", propOrder = {
    "defaultSpeed"
})
public class FocusConfiguration20 {

    @XmlElement(name = "DefaultSpeed")
    protected Float defaultSpeed;

    public Float getDefaultSpeed() {
        return defaultSpeed;
    }

    public void setDefaultSpeed(Float value) {
        this.defaultSpeed = value;
    }

}
