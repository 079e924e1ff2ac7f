// Stand-in for the generated JAXB binding of the device's MeldavikConfiguration:1 SOAP service, written from its callers.
@XmlSchema(namespace = "urn:schemas-meldavik-com:service:MeldavikConfiguration:1", elementFormDefault = XmlNsForm.UNQUALIFIED)
package com.meldavik.schemas.service.pelcoconfiguration._1;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
