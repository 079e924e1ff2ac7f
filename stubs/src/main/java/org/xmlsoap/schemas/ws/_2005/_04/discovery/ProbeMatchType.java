// Stand-in for the generated JAXB binding of WS-Discovery 2005/04 (d): type ProbeMatchType, written from its callers.
package org.xmlsoap.schemas.ws._2005._04.discovery;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlList;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProbeMatchType", propOrder = {
    "xAddrs"
})
public class ProbeMatchType {

    // Only XAddrs is kept in this stub; the schema's ProbeMatch also has EndpointReference, Types,
    // Scopes and MetadataVersion.
    @XmlElement(name = "XAddrs")
    @XmlList
    protected List<String> xAddrs;

    public List<String> getXAddrs() {
        if (xAddrs == null) {
            xAddrs = new ArrayList<>();
        }
        return this.xAddrs;
    }

}
