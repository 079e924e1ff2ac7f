// Stand-in for the generated JAXB binding of the onvif ver10 search service (tse): element GetEventSearchResults, written from its callers.
package org.onvif.ver10.search.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;

/**
 * Unlike the generated class, the stub has setters only, so none of the values set here can be
 * read back.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "searchToken",
    "minResults",
    "maxResults",
    "waitTime"
})
@XmlRootElement(name = "GetEventSearchResults")
public class GetEventSearchResults {

    @XmlElement(name = "SearchToken", required = true)
    protected String searchToken;

    @XmlElement(name = "MinResults")
    protected Integer minResults;

    @XmlElement(name = "MaxResults")
    protected Integer maxResults;

    @XmlElement(name = "WaitTime")
    protected Duration waitTime;

    public void setSearchToken(String value) {
        this.searchToken = value;
    }

    public void setMinResults(Integer value) {
        this.minResults = value;
    }

    public void setMaxResults(Integer value) {
        this.maxResults = value;
    }

    public void setWaitTime(Duration value) {
        this.waitTime = value;
    }

}
