// Stand-in for the generated JAXB binding of WS-Discovery 2005/04 (d): type ProbeMatchesType, written from its callers.
package org.xmlsoap.schemas.ws._2005._04.discovery;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProbeMatchesType", propOrder = {
    "probeMatch"
})
public class ProbeMatchesType {

    @XmlElement(name = "ProbeMatch")
    protected List<ProbeMatchType> probeMatch;

    public List<ProbeMatchType> getProbeMatch() {
        if (probeMatch == null) {
            probeMatch = new ArrayList<>();
        }
        return this.probeMatch;
    }

}
