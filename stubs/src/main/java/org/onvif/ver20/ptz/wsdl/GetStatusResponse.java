// Stand-in for the generated JAXB binding of the onvif ver20 PTZ service (tptz): element GetStatusResponse, written from its callers.
package org.onvif.ver20.ptz.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.PTZStatus;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ptzStatus"
})
@XmlRootElement(name = "GetStatusResponse")
public class GetStatusResponse {

    @XmlElement(name = "PTZStatus", required = true)
    protected PTZStatus ptzStatus;

    public PTZStatus getPTZStatus() {
        return ptzStatus;
    }

    public void setPTZStatus(PTZStatus value) {
        this.ptzStatus = value;
    }

}
