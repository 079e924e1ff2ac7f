// Stand-in for the generated JAXB binding of the onvif ver10 media service (trt): element GetAudioEncoderConfigurationOptionsResponse, written from its callers.
package org.onvif.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.AudioEncoderConfigurationOptions;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "options"
})
@XmlRootElement(name = "GetAudioEncoderConfigurationOptionsResponse")
public class GetAudioEncoderConfigurationOptionsResponse {

    @XmlElement(name = "Options", required = true)
    protected AudioEncoderConfigurationOptions options;

    public AudioEncoderConfigurationOptions getOptions() {
        return options;
    }

    public void setOptions(AudioEncoderConfigurationOptions value) {
        this.options = value;
    }

}
