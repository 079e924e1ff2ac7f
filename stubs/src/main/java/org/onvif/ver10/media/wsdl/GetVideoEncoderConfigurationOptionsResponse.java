// Stand-in for the generated JAXB binding of the onvif ver10 media service (trt): element GetVideoEncoderConfigurationOptionsResponse, written from its callers.
package org.onvif.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.VideoEncoderConfigurationOptions;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "options"
})
@XmlRootElement(name = "GetVideoEncoderConfigurationOptionsResponse")
public class GetVideoEncoderConfigurationOptionsResponse {

    @XmlElement(name = "Options", required = true)
    protected VideoEncoderConfigurationOptions options;

    public VideoEncoderConfigurationOptions getOptions() {
        return options;
    }

    public void setOptions(VideoEncoderConfigurationOptions value) {
        this.options = value;
    }

}
