// Stand-in for the generated JAXB binding of the VAPIX action service (action1): element RemoveActionConfiguration, written from its callers.
package com.axis.vapix.ws.action1;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "configurationID"
})
@XmlRootElement(name = "RemoveActionConfiguration")
public class RemoveActionConfiguration {

    @XmlElement(name = "ConfigurationID")
    protected BigInteger configurationID;

    public void setConfigurationID(BigInteger value) {
        this.configurationID = value;
    }
}
