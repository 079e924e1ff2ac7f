// Stand-in for the generated JAXB package binding of the VAPIX action service (action1) (http://www.axis.com/vapix/ws/action1).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.axis.com/vapix/ws/action1",
        elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package com.axis.vapix.ws.action1;
