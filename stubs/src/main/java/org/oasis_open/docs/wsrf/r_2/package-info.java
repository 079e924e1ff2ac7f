// Stand-in for the generated JAXB package binding of WS-Resource (wsrf-r) (http://docs.oasis-open.org/wsrf/r-2).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://docs.oasis-open.org/wsrf/r-2",
        elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package org.oasis_open.docs.wsrf.r_2;
