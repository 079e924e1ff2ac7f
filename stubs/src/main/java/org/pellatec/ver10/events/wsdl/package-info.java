// Stand-in for the generated JAXB package binding of the pellatec ver10 events service (tev) (http://www.pellatec.org/ver10/events/wsdl).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.pellatec.org/ver10/events/wsdl",
        elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package org.pellatec.ver10.events.wsdl;
