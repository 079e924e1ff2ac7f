// Stand-in for the generated JAXB binding of the onvif ver10 search service (tse): element FindRecordings, written from its callers.
package org.onvif.ver10.search.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;

import org.onvif.ver10.schema.SearchScope;

/**
 * Unlike the generated class, the stub has setters only, so none of the values set here can be
 * read back.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "scope",
    "maxMatches",
    "keepAliveTime"
})
@XmlRootElement(name = "FindRecordings")
public class FindRecordings {

    @XmlElement(name = "Scope", required = true)
    protected SearchScope scope;

    @XmlElement(name = "MaxMatches")
    protected Integer maxMatches;

    @XmlElement(name = "KeepAliveTime", required = true)
    protected Duration keepAliveTime;

    public void setScope(SearchScope value) {
        this.scope = value;
    }

    public void setMaxMatches(Integer value) {
        this.maxMatches = value;
    }

    public void setKeepAliveTime(Duration value) {
        this.keepAliveTime = value;
    }

}
