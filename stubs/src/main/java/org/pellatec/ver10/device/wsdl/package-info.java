// Stand-in for the generated JAXB package binding of the pellatec ver10 device service (tds) (http://www.pellatec.org/ver10/device/wsdl).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.pellatec.org/ver10/device/wsdl",
        elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package org.pellatec.ver10.device.wsdl;
