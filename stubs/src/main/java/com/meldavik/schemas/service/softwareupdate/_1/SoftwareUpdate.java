// Stand-in for the generated JAXB binding of the device's SoftwareUpdate:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.softwareupdate._1;

import javax.xml.namespace.QName;

/**
 * The SoftwareUpdate service. Its namespace is the service type the device description lists.
 */
public class SoftwareUpdate {

    public static final QName SERVICE = new QName("urn:schemas-meldavik-com:service:SoftwareUpdate:1", "SoftwareUpdate");
}
