// Stand-in for the generated JAXB binding of the device's StreamControl:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.streamcontrol._1;

import javax.xml.namespace.QName;

/**
 * The StreamControl service. Its namespace is the service type the device description lists.
 */
public class StreamControl {

    public static final QName SERVICE = new QName("urn:schemas-meldavik-com:service:StreamControl:1", "StreamControl");
}
