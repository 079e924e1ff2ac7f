// Stand-in for the generated JAXB binding of the onvif ver10 replay service (trp): its ObjectFactory, written from its callers.
package org.onvif.ver10.replay.wsdl;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Only Capabilities; the generated factory creates every element of the package.
 */
@XmlRegistry
public class ObjectFactory {

    private static final QName _Capabilities_QNAME = new QName("http://www.onvif.org/ver10/replay/wsdl", "Capabilities");

    @XmlElementDecl(namespace = "http://www.onvif.org/ver10/replay/wsdl", name = "Capabilities")
    public JAXBElement<Capabilities> createCapabilities(Capabilities value) {
        return new JAXBElement<>(_Capabilities_QNAME, Capabilities.class, null, value);
    }
}
