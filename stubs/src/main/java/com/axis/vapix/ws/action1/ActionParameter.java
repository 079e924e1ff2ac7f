// Stand-in for the generated JAXB binding of the VAPIX action service (action1): type ActionParameter, written from its callers.
package com.axis.vapix.ws.action1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActionParameter")
public class ActionParameter {

    @XmlAttribute(name = "Name")
    protected String name;

    @XmlAttribute(name = "Value")
    protected String value;

    public void setName(String value) {
        this.name = value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
