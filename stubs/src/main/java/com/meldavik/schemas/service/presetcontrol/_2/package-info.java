// Stand-in for the generated JAXB binding of the device's PresetControl:2 SOAP service, written from its callers.
@XmlSchema(namespace = "urn:schemas-meldavik-com:service:PresetControl:2", elementFormDefault = XmlNsForm.UNQUALIFIED)
package com.meldavik.schemas.service.presetcontrol._2;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
