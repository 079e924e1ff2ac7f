// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type SourceReference, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * This stub has no getters, while the generated getType returns the schema default when Type is
 * unset.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SourceReference", propOrder = {
    "token"
})
public class SourceReference {

    @XmlElement(name = "Token", required = true)
    protected String token;

    @XmlAttribute(name = "Type")
    @XmlSchemaType(name = "anyURI")
    protected String type;

    public void setToken(String value) {
        this.token = value;
    }

    public void setType(String value) {
        this.type = value;
    }

}
