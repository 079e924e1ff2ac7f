// Stand-in for the generated JAXB binding of the VAPIX action service (action1): type NewActionConfiguration, written from its callers.
package com.axis.vapix.ws.action1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Only setters here. The xjc-generated class also has a getter for each property.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NewActionConfiguration", propOrder = {
    "name",
    "templateToken",
    "parameters"
})
public class NewActionConfiguration {

    @XmlElement(name = "Name")
    protected String name;

    @XmlElement(name = "TemplateToken")
    protected String templateToken;

    @XmlElement(name = "Parameters")
    protected ActionParameters parameters;

    public void setName(String value) {
        this.name = value;
    }

    public void setTemplateToken(String value) {
        this.templateToken = value;
    }

    public void setParameters(ActionParameters value) {
        this.parameters = value;
    }
}
