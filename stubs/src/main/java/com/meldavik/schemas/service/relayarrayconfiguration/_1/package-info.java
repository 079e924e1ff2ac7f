// Stand-in for the generated JAXB binding of the device's RelayArrayConfiguration:1 SOAP service, written from its callers.
@XmlSchema(namespace = "urn:schemas-meldavik-com:service:RelayArrayConfiguration:1", elementFormDefault = XmlNsForm.UNQUALIFIED)
package com.meldavik.schemas.service.relayarrayconfiguration._1;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
