// Stand-in for the generated JAXB package binding of WS-Discovery 2005/04 (d) (http://schemas.xmlsoap.org/ws/2005/04/discovery).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://schemas.xmlsoap.org/ws/2005/04/discovery",
        elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package org.xmlsoap.schemas.ws._2005._04.discovery;
