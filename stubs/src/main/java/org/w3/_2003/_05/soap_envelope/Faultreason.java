// Stand-in for the generated JAXB binding of the SOAP 1.2 envelope schema, written from its callers.
package org.w3._2003._05.soap_envelope;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The human-readable reason of a fault, one text per language.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "faultreason", propOrder = {"text"})
public class Faultreason {

    @XmlElement(name = "Text", required = true)
    protected List<Reasontext> text;

    /**
     * The live list; add to it to set texts.
     */
    public List<Reasontext> getText() {
        if (text == null) {
            text = new ArrayList<>();
        }
        return this.text;
    }
}
