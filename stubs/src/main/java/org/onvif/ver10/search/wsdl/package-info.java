// Stand-in for the generated JAXB package binding of the onvif ver10 search service (tse) (http://www.onvif.org/ver10/search/wsdl).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.onvif.org/ver10/search/wsdl",
        elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package org.onvif.ver10.search.wsdl;
