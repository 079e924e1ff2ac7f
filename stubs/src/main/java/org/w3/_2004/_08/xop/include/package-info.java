// Stand-in for the generated JAXB package binding of XOP (http://www.w3.org/2004/08/xop/include).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.w3.org/2004/08/xop/include",
        elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package org.w3._2004._08.xop.include;
