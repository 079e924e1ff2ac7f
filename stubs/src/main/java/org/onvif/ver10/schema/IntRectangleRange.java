// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type IntRectangleRange, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The generated class also has XRange and YRange, which this stub drops on unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntRectangleRange", propOrder = {
    "widthRange",
    "heightRange"
})
public class IntRectangleRange {

    @XmlElement(name = "WidthRange", required = true)
    protected IntRange widthRange;

    @XmlElement(name = "HeightRange", required = true)
    protected IntRange heightRange;

    public IntRange getWidthRange() {
        return widthRange;
    }

    public void setWidthRange(IntRange value) {
        this.widthRange = value;
    }

    public IntRange getHeightRange() {
        return heightRange;
    }

    public void setHeightRange(IntRange value) {
        this.heightRange = value;
    }

}
