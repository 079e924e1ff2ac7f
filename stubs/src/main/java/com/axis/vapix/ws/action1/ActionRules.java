// Stand-in for the generated JAXB binding of the VAPIX action service (action1): type ActionRules, written from its callers.
package com.axis.vapix.ws.action1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActionRules", propOrder = {
    "actionRule"
})
public class ActionRules {

    @XmlElement(name = "ActionRule")
    protected List<ActionRule> actionRule;

    public List<ActionRule> getActionRule() {
        if (actionRule == null) {
            actionRule = new ArrayList<>();
        }
        return this.actionRule;
    }
}
