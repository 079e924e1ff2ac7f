// Stand-in for the generated JAXB binding of the SOAP 1.2 envelope schema, written from its callers.
package org.w3._2003._05.soap_envelope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * The fault code (env:Sender, env:Receiver, ...) with an optional subcode.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "faultcode", propOrder = {"value", "subcode"})
public class Faultcode {

    @XmlElement(name = "Value", required = true)
    protected QName value;
    @XmlElement(name = "Subcode")
    protected Subcode subcode;

    public QName getValue() {
        return value;
    }

    public void setValue(QName value) {
        this.value = value;
    }

    public Subcode getSubcode() {
        return subcode;
    }

    public void setSubcode(Subcode value) {
        this.subcode = value;
    }
}
