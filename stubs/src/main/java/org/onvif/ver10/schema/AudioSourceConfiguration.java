// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type AudioSourceConfiguration, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AudioSourceConfiguration", propOrder = {
    "sourceToken"
})
public class AudioSourceConfiguration extends ConfigurationEntity {

    @XmlElement(name = "SourceToken", required = true)
    protected String sourceToken;

    public String getSourceToken() {
        return sourceToken;
    }

    public void setSourceToken(String value) {
        this.sourceToken = value;
    }

}
