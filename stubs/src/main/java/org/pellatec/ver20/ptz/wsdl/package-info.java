// Stand-in for the generated JAXB package binding of the pellatec ver20 PTZ service (tptz) (http://www.pellatec.org/ver20/ptz/wsdl).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.pellatec.org/ver20/ptz/wsdl",
        elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package org.pellatec.ver20.ptz.wsdl;
