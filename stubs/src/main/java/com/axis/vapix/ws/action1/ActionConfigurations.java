// Stand-in for the generated JAXB binding of the VAPIX action service (action1): type ActionConfigurations, written from its callers.
package com.axis.vapix.ws.action1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActionConfigurations", propOrder = {
    "actionConfiguration"
})
public class ActionConfigurations {

    @XmlElement(name = "ActionConfiguration")
    protected List<ActionConfiguration> actionConfiguration;

    public List<ActionConfiguration> getActionConfiguration() {
        if (actionConfiguration == null) {
            actionConfiguration = new ArrayList<>();
        }
        return this.actionConfiguration;
    }
}
