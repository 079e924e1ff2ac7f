// Stand-in for the generated JAXB binding of the onvif ver10 media service (trt): element GetVideoEncoderConfigurationOptions, written from its callers.
package org.onvif.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "configurationToken",
    "profileToken"
})
@XmlRootElement(name = "GetVideoEncoderConfigurationOptions")
public class GetVideoEncoderConfigurationOptions {

    @XmlElement(name = "ConfigurationToken")
    protected String configurationToken;

    @XmlElement(name = "ProfileToken")
    protected String profileToken;

    // Setters only; the generated class also has getters for both tokens.
    public void setConfigurationToken(String value) {
        this.configurationToken = value;
    }

    public void setProfileToken(String value) {
        this.profileToken = value;
    }

}
