// Stand-in for the generated JAXB binding of the device's MeldavikConfiguration:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.pelcoconfiguration._1;

import javax.xml.namespace.QName;

/**
 * The MeldavikConfiguration service. Its namespace is the service type the device description lists.
 */
public class MeldavikConfiguration {

    public static final QName SERVICE = new QName("urn:schemas-meldavik-com:service:MeldavikConfiguration:1", "MeldavikConfiguration");
}
