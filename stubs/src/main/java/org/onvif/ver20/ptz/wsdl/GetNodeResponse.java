// Stand-in for the generated JAXB binding of the onvif ver20 PTZ service (tptz): element GetNodeResponse, written from its callers.
package org.onvif.ver20.ptz.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.PTZNode;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ptzNode"
})
@XmlRootElement(name = "GetNodeResponse")
public class GetNodeResponse {

    @XmlElement(name = "PTZNode", required = true)
    protected PTZNode ptzNode;

    public PTZNode getPTZNode() {
        return ptzNode;
    }

    public void setPTZNode(PTZNode value) {
        this.ptzNode = value;
    }

}
