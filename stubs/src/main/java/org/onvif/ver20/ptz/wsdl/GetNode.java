// Stand-in for the generated JAXB binding of the onvif ver20 PTZ service (tptz): element GetNode, written from its callers.
package org.onvif.ver20.ptz.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "nodeToken"
})
@XmlRootElement(name = "GetNode")
public class GetNode {

    @XmlElement(name = "NodeToken", required = true)
    protected String nodeToken;

    // Setter only; the generated class also has getNodeToken.
    public void setNodeToken(String value) {
        this.nodeToken = value;
    }

}
