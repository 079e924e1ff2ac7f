// Stand-in for the generated JAXB binding of the VAPIX action service (action1): type ActionTemplates, written from its callers.
package com.axis.vapix.ws.action1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActionTemplates", propOrder = {
    "actionTemplate"
})
public class ActionTemplates {

    @XmlElement(name = "ActionTemplate")
    protected List<ActionTemplate> actionTemplate;

    public List<ActionTemplate> getActionTemplate() {
        if (actionTemplate == null) {
            actionTemplate = new ArrayList<>();
        }
        return this.actionTemplate;
    }
}
