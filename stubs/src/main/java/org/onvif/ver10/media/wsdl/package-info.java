// Stand-in for the generated JAXB package binding of the onvif ver10 media service (trt) (http://www.onvif.org/ver10/media/wsdl).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.onvif.org/ver10/media/wsdl",
        elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package org.onvif.ver10.media.wsdl;
