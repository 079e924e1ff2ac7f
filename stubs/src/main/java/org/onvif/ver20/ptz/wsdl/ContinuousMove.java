// Stand-in for the generated JAXB binding of the onvif ver20 PTZ service (tptz): element ContinuousMove, written from its callers.
package org.onvif.ver20.ptz.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.PTZSpeed;

/**
 * Lacks the generated class's optional Timeout element and its getters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "profileToken",
    "velocity"
})
@XmlRootElement(name = "ContinuousMove")
public class ContinuousMove {

    @XmlElement(name = "ProfileToken", required = true)
    protected String profileToken;

    @XmlElement(name = "Velocity", required = true)
    protected PTZSpeed velocity;

    public void setProfileToken(String value) {
        this.profileToken = value;
    }

    public void setVelocity(PTZSpeed value) {
        this.velocity = value;
    }

}
