// Stand-in for the generated JAXB binding of the VAPIX action service (action1): type NewActionRule, written from its callers.
package com.axis.vapix.ws.action1;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import org.oasis_open.docs.wsn.b_2.FilterType;

/**
 * Only setters here. The xjc-generated class also has getters for these properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NewActionRule", propOrder = {
    "name",
    "enabled",
    "startEvent",
    "primaryAction"
})
public class NewActionRule {

    @XmlElement(name = "Name")
    protected String name;

    @XmlElement(name = "Enabled")
    protected Boolean enabled;

    @XmlElement(name = "StartEvent")
    protected FilterType startEvent;

    @XmlElement(name = "PrimaryAction")
    protected BigInteger primaryAction;

    public void setName(String value) {
        this.name = value;
    }

    public void setEnabled(Boolean value) {
        this.enabled = value;
    }

    public void setStartEvent(FilterType value) {
        this.startEvent = value;
    }

    public void setPrimaryAction(BigInteger value) {
        this.primaryAction = value;
    }
}
