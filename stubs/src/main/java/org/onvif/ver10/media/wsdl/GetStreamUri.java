// Stand-in for the generated JAXB binding of the onvif ver10 media service (trt): element GetStreamUri, written from its callers.
package org.onvif.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.StreamSetup;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "streamSetup",
    "profileToken"
})
@XmlRootElement(name = "GetStreamUri")
public class GetStreamUri {

    @XmlElement(name = "StreamSetup", required = true)
    protected StreamSetup streamSetup;

    @XmlElement(name = "ProfileToken", required = true)
    protected String profileToken;

    // Setters only; the generated class also has getStreamSetup and getProfileToken.
    public void setStreamSetup(StreamSetup value) {
        this.streamSetup = value;
    }

    public void setProfileToken(String value) {
        this.profileToken = value;
    }

}
