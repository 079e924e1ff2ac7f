// Stand-in for the generated JAXB binding of WS-Discovery 2005/04 (d): its ObjectFactory, written from its callers.
package org.xmlsoap.schemas.ws._2005._04.discovery;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

    private static final QName _Probe_QNAME = new QName("http://schemas.xmlsoap.org/ws/2005/04/discovery", "Probe");
    private static final QName _ProbeMatches_QNAME = new QName("http://schemas.xmlsoap.org/ws/2005/04/discovery", "ProbeMatches");

    /**
     * Only Probe and ProbeMatches are declared in this stub; the generated factory also declares
     * Hello, Bye, Resolve and ResolveMatches.
     */
    @XmlElementDecl(namespace = "http://schemas.xmlsoap.org/ws/2005/04/discovery", name = "Probe")
    public JAXBElement<ProbeType> createProbe(ProbeType value) {
        return new JAXBElement<>(_Probe_QNAME, ProbeType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://schemas.xmlsoap.org/ws/2005/04/discovery", name = "ProbeMatches")
    public JAXBElement<ProbeMatchesType> createProbeMatches(ProbeMatchesType value) {
        return new JAXBElement<>(_ProbeMatches_QNAME, ProbeMatchesType.class, null, value);
    }
}
