// Stand-in for the generated JAXB binding of the onvif ver10 media service (trt): type ProfileCapabilities, written from its callers.
package org.onvif.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProfileCapabilities")
public class ProfileCapabilities {

    @XmlAttribute(name = "MaximumNumberOfProfiles")
    protected Integer maximumNumberOfProfiles;

    public Integer getMaximumNumberOfProfiles() {
        return maximumNumberOfProfiles;
    }

    public void setMaximumNumberOfProfiles(Integer value) {
        this.maximumNumberOfProfiles = value;
    }

}
