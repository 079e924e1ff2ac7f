// Stand-in for the generated JAXB binding of the onvif ver10 media service (trt): element GetSnapshotUri, written from its callers.
package org.onvif.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "profileToken"
})
@XmlRootElement(name = "GetSnapshotUri")
public class GetSnapshotUri {

    @XmlElement(name = "ProfileToken", required = true)
    protected String profileToken;

    // Setter only; the generated class also offers getProfileToken.
    public void setProfileToken(String value) {
        this.profileToken = value;
    }

}
