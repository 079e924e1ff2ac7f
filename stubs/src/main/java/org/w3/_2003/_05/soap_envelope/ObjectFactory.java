// Stand-in for the generated JAXB binding of the SOAP 1.2 envelope schema, written from its callers.
package org.w3._2003._05.soap_envelope;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory of the SOAP 1.2 envelope beans.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Only the fault beans are made in this stub; the generated factory of this schema also
     * creates Envelope, Header and Body.
     */
    public Fault createFault() {
        return new Fault();
    }

    public Faultcode createFaultcode() {
        return new Faultcode();
    }

    public Subcode createSubcode() {
        return new Subcode();
    }

    public Faultreason createFaultreason() {
        return new Faultreason();
    }

    public Reasontext createReasontext() {
        return new Reasontext();
    }

    public Detail createDetail() {
        return new Detail();
    }
}
