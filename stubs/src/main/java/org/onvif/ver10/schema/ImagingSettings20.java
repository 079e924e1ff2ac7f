// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type ImagingSettings20, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The generated class also carries brightness, white balance and other settings, which this stub
 * drops on unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ImagingSettings20", propOrder = {
    "exposure",
    "focus"
})
public class ImagingSettings20 {

    @XmlElement(name = "Exposure")
    protected Exposure20 exposure;

    @XmlElement(name = "Focus")
    protected FocusConfiguration20 focus;

    public Exposure20 getExposure() {
        return exposure;
    }

    public void setExposure(Exposure20 value) {
        this.exposure = value;
    }

    public FocusConfiguration20 getFocus() {
        return focus;
    }

    public void setFocus(FocusConfiguration20 value) {
        this.focus = value;
    }

}
