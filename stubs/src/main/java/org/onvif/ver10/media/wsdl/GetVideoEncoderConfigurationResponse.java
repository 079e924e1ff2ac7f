// Stand-in for the generated JAXB binding of the onvif ver10 media service (trt): element GetVideoEncoderConfigurationResponse, written from its callers.
package org.onvif.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.VideoEncoderConfiguration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "configuration"
})
@XmlRootElement(name = "GetVideoEncoderConfigurationResponse")
public class GetVideoEncoderConfigurationResponse {

    @XmlElement(name = "Configuration", required = true)
    protected VideoEncoderConfiguration configuration;

    public VideoEncoderConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(VideoEncoderConfiguration value) {
        this.configuration = value;
    }

}
