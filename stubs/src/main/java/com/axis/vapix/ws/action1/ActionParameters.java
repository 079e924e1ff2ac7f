// Stand-in for the generated JAXB binding of the VAPIX action service (action1): type ActionParameters, written from its callers.
package com.axis.vapix.ws.action1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActionParameters", propOrder = {
    "parameter"
})
public class ActionParameters {

    @XmlElement(name = "Parameter")
    protected List<ActionParameter> parameter;

    public List<ActionParameter> getParameter() {
        if (parameter == null) {
            parameter = new ArrayList<>();
        }
        return this.parameter;
    }
}
