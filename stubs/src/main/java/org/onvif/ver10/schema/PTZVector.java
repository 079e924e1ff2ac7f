// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type PTZVector, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PTZVector", propOrder = {
    "panTilt",
    "zoom"
})
public class PTZVector {

    @XmlElement(name = "PanTilt")
    protected Vector2D panTilt;

    @XmlElement(name = "Zoom")
    protected Vector1D zoom;

    public Vector2D getPanTilt() {
        return panTilt;
    }

    public void setPanTilt(Vector2D value) {
        this.panTilt = value;
    }

    public Vector1D getZoom() {
        return zoom;
    }

    public void setZoom(Vector1D value) {
        this.zoom = value;
    }

}
