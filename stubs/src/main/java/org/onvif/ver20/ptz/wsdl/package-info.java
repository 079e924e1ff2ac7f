// Stand-in for the generated JAXB package binding of the onvif ver20 PTZ service (tptz) (http://www.onvif.org/ver20/ptz/wsdl).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.onvif.org/ver20/ptz/wsdl",
        elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package org.onvif.ver20.ptz.wsdl;
