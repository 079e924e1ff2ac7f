// Stand-in for the generated JAXB binding of WS-Discovery 2005/04 (d): type ProbeType, written from its callers.
package org.xmlsoap.schemas.ws._2005._04.discovery;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProbeType", propOrder = {
    "types"
})
public class ProbeType {

    // Only Types is kept in this stub; the schema's Probe also has Scopes, with its MatchBy
    // attribute.
    @XmlElement(name = "Types")
    @XmlList
    protected List<QName> types;

    public List<QName> getTypes() {
        if (types == null) {
            types = new ArrayList<>();
        }
        return this.types;
    }

}
