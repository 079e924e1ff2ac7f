// Stand-in for the generated JAXB package binding of the pellatec ver10 search service (tse) (http://www.pellatec.org/ver10/search/wsdl).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.pellatec.org/ver10/search/wsdl",
        elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package org.pellatec.ver10.search.wsdl;
