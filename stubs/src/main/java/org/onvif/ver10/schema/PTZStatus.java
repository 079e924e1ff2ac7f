// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type PTZStatus, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike the generated class, this has no MoveStatus, Error or UtcTime elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PTZStatus", propOrder = {
    "position"
})
public class PTZStatus {

    @XmlElement(name = "Position")
    protected PTZVector position;

    public PTZVector getPosition() {
        return position;
    }

    public void setPosition(PTZVector value) {
        this.position = value;
    }

}
