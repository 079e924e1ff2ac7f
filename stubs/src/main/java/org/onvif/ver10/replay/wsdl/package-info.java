// Stand-in for the generated JAXB package binding of the onvif ver10 replay service (trp) (http://www.onvif.org/ver10/replay/wsdl).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.onvif.org/ver10/replay/wsdl",
        elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package org.onvif.ver10.replay.wsdl;
