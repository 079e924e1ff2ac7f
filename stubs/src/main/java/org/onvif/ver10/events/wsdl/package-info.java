// Stand-in for the generated JAXB package binding of the onvif ver10 events service (tev) (http://www.onvif.org/ver10/events/wsdl).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.onvif.org/ver10/events/wsdl",
        elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package org.onvif.ver10.events.wsdl;
