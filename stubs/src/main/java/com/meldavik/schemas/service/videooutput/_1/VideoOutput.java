// Stand-in for the generated JAXB binding of the device's VideoOutput:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.videooutput._1;

import javax.xml.namespace.QName;

/**
 * The VideoOutput service. Its namespace is the service type the device description lists.
 */
public class VideoOutput {

    public static final QName SERVICE = new QName("urn:schemas-meldavik-com:service:VideoOutput:1", "VideoOutput");
}
