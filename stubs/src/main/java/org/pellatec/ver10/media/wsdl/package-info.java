// Stand-in for the generated JAXB package binding of the pellatec ver10 media service (trt) (http://www.pellatec.org/ver10/media/wsdl).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.pellatec.org/ver10/media/wsdl",
        elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package org.pellatec.ver10.media.wsdl;
