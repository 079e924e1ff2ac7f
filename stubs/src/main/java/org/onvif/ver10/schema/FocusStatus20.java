// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type FocusStatus20, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The real class also binds Error, but this stub has only Position and MoveStatus.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FocusStatus20", propOrder = {
    "position",
    "moveStatus"
})
public class FocusStatus20 {

    @XmlElement(name = "Position")
    protected float position;

    @XmlElement(name = "MoveStatus", required = true)
    protected MoveStatus moveStatus;

    public float getPosition() {
        return position;
    }

    public void setPosition(float value) {
        this.position = value;
    }

    public MoveStatus getMoveStatus() {
        return moveStatus;
    }

    public void setMoveStatus(MoveStatus value) {
        this.moveStatus = value;
    }

}
