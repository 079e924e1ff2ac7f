// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type VideoSourceConfiguration, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The stub leaves out the schema's Extension element and its any-attribute map.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoSourceConfiguration", propOrder = {
    "sourceToken",
    "bounds"
})
public class VideoSourceConfiguration extends ConfigurationEntity {

    @XmlElement(name = "SourceToken", required = true)
    protected String sourceToken;

    @XmlElement(name = "Bounds", required = true)
    protected IntRectangle bounds;

    public String getSourceToken() {
        return sourceToken;
    }

    public void setSourceToken(String value) {
        this.sourceToken = value;
    }

    public IntRectangle getBounds() {
        return bounds;
    }

    public void setBounds(IntRectangle value) {
        this.bounds = value;
    }

}
