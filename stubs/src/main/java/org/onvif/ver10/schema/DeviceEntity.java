// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type DeviceEntity, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeviceEntity")
public class DeviceEntity {

    @XmlAttribute(name = "token", required = true)
    protected String token;

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }

}
