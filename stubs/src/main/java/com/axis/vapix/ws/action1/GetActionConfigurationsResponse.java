// Stand-in for the generated JAXB binding of the VAPIX action service (action1): element GetActionConfigurationsResponse, written from its callers.
package com.axis.vapix.ws.action1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "actionConfigurations"
})
@XmlRootElement(name = "GetActionConfigurationsResponse")
public class GetActionConfigurationsResponse {

    @XmlElement(name = "ActionConfigurations")
    protected ActionConfigurations actionConfigurations;

    public ActionConfigurations getActionConfigurations() {
        return actionConfigurations;
    }
}
