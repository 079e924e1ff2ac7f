// Stand-in for the generated JAXB binding of the onvif ver10 media service (trt): element GetCompatibleVideoEncoderConfigurationsResponse, written from its callers.
package org.onvif.ver10.media.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.VideoEncoderConfiguration;

/**
 * Holds the repeated Configurations elements; its getter creates the list on first call, so it
 * never returns null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "configurations"
})
@XmlRootElement(name = "GetCompatibleVideoEncoderConfigurationsResponse")
public class GetCompatibleVideoEncoderConfigurationsResponse {

    @XmlElement(name = "Configurations")
    protected List<VideoEncoderConfiguration> configurations;

    public List<VideoEncoderConfiguration> getConfigurations() {
        if (configurations == null) {
            configurations = new ArrayList<>();
        }
        return this.configurations;
    }

}
