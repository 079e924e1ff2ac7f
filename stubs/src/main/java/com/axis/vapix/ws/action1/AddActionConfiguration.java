// Stand-in for the generated JAXB binding of the VAPIX action service (action1): element AddActionConfiguration, written from its callers.
package com.axis.vapix.ws.action1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "newActionConfiguration"
})
@XmlRootElement(name = "AddActionConfiguration")
public class AddActionConfiguration {

    @XmlElement(name = "NewActionConfiguration")
    protected NewActionConfiguration newActionConfiguration;

    public void setNewActionConfiguration(NewActionConfiguration value) {
        this.newActionConfiguration = value;
    }
}
