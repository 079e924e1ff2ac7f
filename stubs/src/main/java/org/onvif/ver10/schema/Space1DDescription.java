// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type Space1DDescription, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Space1DDescription", propOrder = {
    "uri",
    "xRange"
})
public class Space1DDescription {

    @XmlElement(name = "URI", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String uri;

    @XmlElement(name = "XRange", required = true)
    protected FloatRange xRange;

    public String getURI() {
        return uri;
    }

    public void setURI(String value) {
        this.uri = value;
    }

    public FloatRange getXRange() {
        return xRange;
    }

    public void setXRange(FloatRange value) {
        this.xRange = value;
    }

}
