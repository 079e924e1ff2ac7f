// Stand-in for the generated JAXB binding of the VAPIX action service (action1): type ActionConfiguration, written from its callers.
package com.axis.vapix.ws.action1;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActionConfiguration", propOrder = {
    "configurationID",
    "name"
})
public class ActionConfiguration {

    @XmlElement(name = "ConfigurationID")
    protected BigInteger configurationID;

    @XmlElement(name = "Name")
    protected String name;

    public BigInteger getConfigurationID() {
        return configurationID;
    }

    public String getName() {
        return name;
    }
}
