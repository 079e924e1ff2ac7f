// Stand-in for the generated JAXB binding of the onvif ver10 media service (trt): element GetVideoSourceConfiguration, written from its callers.
package org.onvif.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "configurationToken"
})
@XmlRootElement(name = "GetVideoSourceConfiguration")
public class GetVideoSourceConfiguration {

    @XmlElement(name = "ConfigurationToken", required = true)
    protected String configurationToken;

    // Setter only; the generated class also has getConfigurationToken.
    public void setConfigurationToken(String value) {
        this.configurationToken = value;
    }

}
