// Stand-in for the generated JAXB binding of XOP (http://www.w3.org/2004/08/xop/include): element Include, written from its callers.
package org.w3._2004._08.xop.include;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Include")
@XmlRootElement(name = "Include")
public class Include {

    /**
     * Only href is kept in this stub; the XOP Include type also admits foreign elements and
     * attributes.
     */
    @XmlAttribute(name = "href", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String href;

    public String getHref() {
        return href;
    }

    public void setHref(String value) {
        this.href = value;
    }

}
