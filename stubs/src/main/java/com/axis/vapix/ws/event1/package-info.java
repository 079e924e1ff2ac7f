// Stand-in for the generated JAXB package binding of the VAPIX event service (event1) (http://www.axis.com/vapix/ws/event1).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.axis.com/vapix/ws/event1",
        elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package com.axis.vapix.ws.event1;
