// Stand-in for the generated JAXB binding of the onvif ver10 events service (tev): element PullMessagesFaultResponse, written from its callers.
package org.onvif.ver10.events.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "maxTimeout"
})
@XmlRootElement(name = "PullMessagesFaultResponse")
public class PullMessagesFaultResponse {

    @XmlElement(name = "MaxTimeout", required = true)
    protected Duration maxTimeout;

    // There is no setMaxTimeout here, unlike the generated class, which has one.
    public Duration getMaxTimeout() {
        return maxTimeout;
    }

}
