// Stand-in for the generated JAXB binding of the VAPIX action service (action1): type ActionRule, written from its callers.
package com.axis.vapix.ws.action1;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActionRule", propOrder = {
    "ruleID",
    "name"
})
public class ActionRule {

    @XmlElement(name = "RuleID")
    protected BigInteger ruleID;

    @XmlElement(name = "Name")
    protected String name;

    public BigInteger getRuleID() {
        return ruleID;
    }

    public String getName() {
        return name;
    }
}
