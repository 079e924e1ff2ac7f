// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type Exposure20, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The real class also binds Mode, exposure time and gain, but this stub keeps only the iris
 * fields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Exposure20", propOrder = {
    "minIris",
    "maxIris",
    "iris"
})
public class Exposure20 {

    @XmlElement(name = "MinIris")
    protected Float minIris;

    @XmlElement(name = "MaxIris")
    protected Float maxIris;

    @XmlElement(name = "Iris")
    protected Float iris;

    public Float getMinIris() {
        return minIris;
    }

    public void setMinIris(Float value) {
        this.minIris = value;
    }

    public Float getMaxIris() {
        return maxIris;
    }

    public void setMaxIris(Float value) {
        this.maxIris = value;
    }

    public Float getIris() {
        return iris;
    }

    public void setIris(Float value) {
        this.iris = value;
    }

}
