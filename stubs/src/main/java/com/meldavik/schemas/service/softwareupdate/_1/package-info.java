// Stand-in for the generated JAXB binding of the device's SoftwareUpdate:1 SOAP service, written from its callers.
@XmlSchema(namespace = "urn:schemas-meldavik-com:service:SoftwareUpdate:1", elementFormDefault = XmlNsForm.UNQUALIFIED)
package com.meldavik.schemas.service.softwareupdate._1;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
