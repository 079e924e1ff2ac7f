// Stand-in for the generated JAXB binding of the onvif ver10 events service (tev): element PullMessages, written from its callers.
package org.onvif.ver10.events.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "timeout",
    "messageLimit"
})
@XmlRootElement(name = "PullMessages")
public class PullMessages {

    @XmlElement(name = "Timeout", required = true)
    protected Duration timeout;

    @XmlElement(name = "MessageLimit")
    protected int messageLimit;

    // Setters only here; the generated class also has getTimeout and getMessageLimit.
    public void setTimeout(Duration value) {
        this.timeout = value;
    }

    public void setMessageLimit(int value) {
        this.messageLimit = value;
    }

}
