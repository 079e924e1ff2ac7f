// Stand-in for the generated JAXB package binding of the pellatec ver10 replay service (trp) (http://www.pellatec.org/ver10/replay/wsdl).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.pellatec.org/ver10/replay/wsdl",
        elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package org.pellatec.ver10.replay.wsdl;
