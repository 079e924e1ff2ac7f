// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type ProfileCapabilities, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileCapabilities", propOrder = {
    "maximumNumberOfProfiles"
})
public class ProfileCapabilities {

    @XmlElement(name = "MaximumNumberOfProfiles")
    protected int maximumNumberOfProfiles;

    public int getMaximumNumberOfProfiles() {
        return maximumNumberOfProfiles;
    }

    public void setMaximumNumberOfProfiles(int value) {
        this.maximumNumberOfProfiles = value;
    }

}
