// Stand-in for the generated JAXB package binding of the onvif ver20 imaging service (timg) (http://www.onvif.org/ver20/imaging/wsdl).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.onvif.org/ver20/imaging/wsdl",
        elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package org.onvif.ver20.imaging.wsdl;
