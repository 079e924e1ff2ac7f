// Stand-in for the generated JAXB binding of the device's StreamDiscovery:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.streamdiscovery._1;

import javax.xml.namespace.QName;

/**
 * The StreamDiscovery service. Its namespace is the service type the device description lists.
 */
public class StreamDiscovery {

    public static final QName SERVICE = new QName("urn:schemas-meldavik-com:service:StreamDiscovery:1", "StreamDiscovery");
}
