// Stand-in for the generated JAXB package binding of the onvif ver10 schema (tt) (http://www.onvif.org/ver10/schema).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.onvif.org/ver10/schema",
        elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package org.onvif.ver10.schema;
