// Stand-in for the generated JAXB package binding of the onvif ver10 recording service (trc) (http://www.onvif.org/ver10/recording/wsdl).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.onvif.org/ver10/recording/wsdl",
        elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package org.onvif.ver10.recording.wsdl;
