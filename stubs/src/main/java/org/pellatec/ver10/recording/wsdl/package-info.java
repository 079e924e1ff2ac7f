// Stand-in for the generated JAXB package binding of the pellatec ver10 recording service (trc) (http://www.pellatec.org/ver10/recording/wsdl).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.pellatec.org/ver10/recording/wsdl",
        elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package org.pellatec.ver10.recording.wsdl;
