// Stand-in for the generated JAXB binding of the onvif ver10 media service (trt): element GetVideoSourceConfigurationOptionsResponse, written from its callers.
package org.onvif.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.VideoSourceConfigurationOptions;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "options"
})
@XmlRootElement(name = "GetVideoSourceConfigurationOptionsResponse")
public class GetVideoSourceConfigurationOptionsResponse {

    @XmlElement(name = "Options", required = true)
    protected VideoSourceConfigurationOptions options;

    public VideoSourceConfigurationOptions getOptions() {
        return options;
    }

    public void setOptions(VideoSourceConfigurationOptions value) {
        this.options = value;
    }

}
