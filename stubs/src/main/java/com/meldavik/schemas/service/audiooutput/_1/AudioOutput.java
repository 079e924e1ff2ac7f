// Stand-in for the generated JAXB binding of the device's AudioOutput:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.audiooutput._1;

import javax.xml.namespace.QName;

/**
 * The AudioOutput service. Its namespace is the service type the device description lists.
 */
public class AudioOutput {

    public static final QName SERVICE = new QName("urn:schemas-meldavik-com:service:AudioOutput:1", "AudioOutput");
}
