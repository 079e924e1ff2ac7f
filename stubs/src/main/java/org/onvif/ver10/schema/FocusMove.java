// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type FocusMove, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike the real class, this stub has no Relative element and no getters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FocusMove", propOrder = {
    "absolute",
    "continuous"
})
public class FocusMove {

    @XmlElement(name = "Absolute")
    protected AbsoluteFocus absolute;

    @XmlElement(name = "Continuous")
    protected ContinuousFocus continuous;

    public void setAbsolute(AbsoluteFocus value) {
        this.absolute = value;
    }

    public void setContinuous(ContinuousFocus value) {
        this.continuous = value;
    }

}
