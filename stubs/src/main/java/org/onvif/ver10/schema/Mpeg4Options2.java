// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type Mpeg4Options2, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Mpeg4Options2", propOrder = {
    "bitrateRange"
})
public class Mpeg4Options2 extends Mpeg4Options {

    @XmlElement(name = "BitrateRange", required = true)
    protected IntRange bitrateRange;

    public IntRange getBitrateRange() {
        return bitrateRange;
    }

}
