// Stand-in for the generated JAXB binding of the onvif ver20 imaging service (timg): element GetMoveOptions, written from its callers.
package org.onvif.ver20.imaging.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "videoSourceToken"
})
@XmlRootElement(name = "GetMoveOptions")
public class GetMoveOptions {

    @XmlElement(name = "VideoSourceToken", required = true)
    protected String videoSourceToken;

    // Setter only; the generated class also has getVideoSourceToken.
    public void setVideoSourceToken(String value) {
        this.videoSourceToken = value;
    }

}
