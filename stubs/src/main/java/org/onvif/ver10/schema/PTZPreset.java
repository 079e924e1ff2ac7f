// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type PTZPreset, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The generated PTZPreset also holds a PTZPosition element, which this stub lacks.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PTZPreset", propOrder = {
    "name"
})
public class PTZPreset {

    @XmlElement(name = "Name")
    protected String name;

    @XmlAttribute(name = "token")
    protected String token;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }

}
