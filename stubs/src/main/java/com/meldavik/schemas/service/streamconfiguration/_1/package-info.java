// Stand-in for the generated JAXB binding of the device's StreamConfiguration:1 SOAP service, written from its callers.
@XmlSchema(namespace = "urn:schemas-meldavik-com:service:StreamConfiguration:1", elementFormDefault = XmlNsForm.UNQUALIFIED)
package com.meldavik.schemas.service.streamconfiguration._1;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
