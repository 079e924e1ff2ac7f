// Stand-in for the generated JAXB binding of the device's AudioOutput:1 SOAP service, written from its callers.
@XmlSchema(namespace = "urn:schemas-meldavik-com:service:AudioOutput:1", elementFormDefault = XmlNsForm.UNQUALIFIED)
package com.meldavik.schemas.service.audiooutput._1;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
