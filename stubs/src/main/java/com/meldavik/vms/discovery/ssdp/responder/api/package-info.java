// Stand-in for the maker's discovery library (com.meldavik.vms.discovery.ssdp.responder.api), written from its callers.
/**
 * The UPnP device description (namespace urn:schemas-upnp-org:device-1-0) as JAXB and Jackson XML
 * read it.
 */
@XmlSchema(namespace = "urn:schemas-upnp-org:device-1-0", elementFormDefault = XmlNsForm.QUALIFIED)
package com.meldavik.vms.discovery.ssdp.responder.api;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
