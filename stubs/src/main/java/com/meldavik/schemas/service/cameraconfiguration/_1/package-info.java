// Stand-in for the generated JAXB binding of the device's CameraConfiguration:1 SOAP service, written from its callers.
@XmlSchema(namespace = "urn:schemas-meldavik-com:service:CameraConfiguration:1", elementFormDefault = XmlNsForm.UNQUALIFIED)
package com.meldavik.schemas.service.cameraconfiguration._1;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
