// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type MoveOptions20, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The generated class also has Relative, which this stub drops on unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MoveOptions20", propOrder = {
    "absolute",
    "continuous"
})
public class MoveOptions20 {

    @XmlElement(name = "Absolute")
    protected AbsoluteFocusOptions absolute;

    @XmlElement(name = "Continuous")
    protected ContinuousFocusOptions continuous;

    public AbsoluteFocusOptions getAbsolute() {
        return absolute;
    }

    public void setAbsolute(AbsoluteFocusOptions value) {
        this.absolute = value;
    }

    public ContinuousFocusOptions getContinuous() {
        return continuous;
    }

    public void setContinuous(ContinuousFocusOptions value) {
        this.continuous = value;
    }

}
