// Stand-in for the generated JAXB package binding of the onvif ver10 device service (tds) (http://www.onvif.org/ver10/device/wsdl).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.onvif.org/ver10/device/wsdl",
        elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package org.onvif.ver10.device.wsdl;
