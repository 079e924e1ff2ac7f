// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type MediaCapabilitiesExtension, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MediaCapabilitiesExtension", propOrder = {
    "profileCapabilities"
})
public class MediaCapabilitiesExtension {

    @XmlElement(name = "ProfileCapabilities", required = true)
    protected ProfileCapabilities profileCapabilities;

    public ProfileCapabilities getProfileCapabilities() {
        return profileCapabilities;
    }

    public void setProfileCapabilities(ProfileCapabilities value) {
        this.profileCapabilities = value;
    }

}
