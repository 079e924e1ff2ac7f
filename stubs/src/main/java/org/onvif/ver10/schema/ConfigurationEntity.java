// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type ConfigurationEntity, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields without accessors carry the device's values back when a configuration is sent again.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigurationEntity", propOrder = {
    "name",
    "useCount"
})
public class ConfigurationEntity {

    @XmlElement(name = "Name", required = true)
    protected String name;

    // The real class has getUseCount and setUseCount, but this stub has neither.
    @XmlElement(name = "UseCount")
    protected int useCount;

    @XmlAttribute(name = "token", required = true)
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
