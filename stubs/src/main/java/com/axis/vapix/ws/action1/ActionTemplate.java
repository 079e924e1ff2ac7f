// Stand-in for the generated JAXB binding of the VAPIX action service (action1): type ActionTemplate, written from its callers.
package com.axis.vapix.ws.action1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActionTemplate", propOrder = {
    "templateToken"
})
public class ActionTemplate {

    @XmlElement(name = "TemplateToken")
    protected String templateToken;

    public String getTemplateToken() {
        return templateToken;
    }
}
