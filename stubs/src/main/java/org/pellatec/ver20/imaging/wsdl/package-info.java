// Stand-in for the generated JAXB package binding of the pellatec ver20 imaging service (timg) (http://www.pellatec.org/ver20/imaging/wsdl).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.pellatec.org/ver20/imaging/wsdl",
        elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package org.pellatec.ver20.imaging.wsdl;
