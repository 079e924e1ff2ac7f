// Stand-in for the generated JAXB binding of the onvif ver20 PTZ service (tptz): element AbsoluteMove, written from its callers.
package org.onvif.ver20.ptz.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.PTZVector;

/**
 * Lacks the generated class's optional Speed element and its getters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "profileToken",
    "position"
})
@XmlRootElement(name = "AbsoluteMove")
public class AbsoluteMove {

    @XmlElement(name = "ProfileToken", required = true)
    protected String profileToken;

    @XmlElement(name = "Position", required = true)
    protected PTZVector position;

    public void setProfileToken(String value) {
        this.profileToken = value;
    }

    public void setPosition(PTZVector value) {
        this.position = value;
    }

}
