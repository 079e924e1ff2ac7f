// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type PresetTour, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike the generated class, this has no Status, AutoStart, StartingCondition or TourSpot
 * elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PresetTour", propOrder = {
    "name"
})
public class PresetTour {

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
