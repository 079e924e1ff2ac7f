// Stand-in for the generated JAXB binding of the onvif ver20 PTZ service (tptz): element Stop, written from its callers.
package org.onvif.ver20.ptz.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "profileToken",
    "panTilt",
    "zoom"
})
@XmlRootElement(name = "Stop")
public class Stop {

    @XmlElement(name = "ProfileToken", required = true)
    protected String profileToken;

    @XmlElement(name = "PanTilt")
    protected Boolean panTilt;

    @XmlElement(name = "Zoom")
    protected Boolean zoom;

    // Setters only in this stub; the generated bean also has getProfileToken, isPanTilt and
    // isZoom.
    public void setProfileToken(String value) {
        this.profileToken = value;
    }

    public void setPanTilt(Boolean value) {
        this.panTilt = value;
    }

    public void setZoom(Boolean value) {
        this.zoom = value;
    }

}
