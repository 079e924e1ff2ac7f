// Stand-in for the generated JAXB package binding of the pellatec ver10 schema (tt) (http://www.pellatec.org/ver10/schema).
@javax.xml.bind.annotation.XmlSchema(namespace = "http://www.pellatec.org/ver10/schema",
        elementFormDefault = javax.xml.bind.annotation.XmlNsForm.QUALIFIED)
package org.pellatec.ver10.schema;
