// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type ImagingStatus20, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ImagingStatus20", propOrder = {
    "focusStatus20"
})
public class ImagingStatus20 {

    @XmlElement(name = "FocusStatus20")
    protected FocusStatus20 focusStatus20;

    public FocusStatus20 getFocusStatus20() {
        return focusStatus20;
    }

    public void setFocusStatus20(FocusStatus20 value) {
        this.focusStatus20 = value;
    }

}
