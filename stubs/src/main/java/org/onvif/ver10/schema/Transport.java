// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type Transport, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike the generated class, this has no getProtocol() and no Tunnel element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Transport", propOrder = {
    "protocol"
})
public class Transport {

    @XmlElement(name = "Protocol", required = true)
    protected TransportProtocol protocol;

    public void setProtocol(TransportProtocol value) {
        this.protocol = value;
    }

}
