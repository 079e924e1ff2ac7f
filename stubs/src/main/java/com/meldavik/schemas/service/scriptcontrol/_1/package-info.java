// Stand-in for the generated JAXB binding of the device's ScriptControl:1 SOAP service, written from its callers.
@XmlSchema(namespace = "urn:schemas-meldavik-com:service:ScriptControl:1", elementFormDefault = XmlNsForm.UNQUALIFIED)
package com.meldavik.schemas.service.scriptcontrol._1;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
