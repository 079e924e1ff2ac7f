// Stand-in for the generated JAXB binding of the VAPIX action service (action1): element RemoveActionRule, written from its callers.
package com.axis.vapix.ws.action1;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "ruleID"
})
@XmlRootElement(name = "RemoveActionRule")
public class RemoveActionRule {

    @XmlElement(name = "RuleID")
    protected BigInteger ruleID;

    public void setRuleID(BigInteger value) {
        this.ruleID = value;
    }
}
