// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type IntRectangle, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields without accessors carry the device's values back when a configuration is sent again.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntRectangle")
public class IntRectangle {

    /**
     * The generated class also offers getX/setX and getY/setY.
     */
    @XmlAttribute(name = "x", required = true)
    protected int x;

    @XmlAttribute(name = "y", required = true)
    protected int y;

    @XmlAttribute(name = "width", required = true)
    protected int width;

    @XmlAttribute(name = "height", required = true)
    protected int height;

    public int getWidth() {
        return width;
    }

    public void setWidth(int value) {
        this.width = value;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int value) {
        this.height = value;
    }

}
