// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type H264Options2, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "H264Options2", propOrder = {
    "bitrateRange"
})
public class H264Options2 extends H264Options {

    @XmlElement(name = "BitrateRange", required = true)
    protected IntRange bitrateRange;

    public IntRange getBitrateRange() {
        return bitrateRange;
    }

    public void setBitrateRange(IntRange value) {
        this.bitrateRange = value;
    }

}
