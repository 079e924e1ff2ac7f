// Stand-in for the generated JAXB binding of the onvif ver10 search service (tse): element FindEvents, written from its callers.
package org.onvif.ver10.search.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.onvif.ver10.schema.EventFilter;
import org.onvif.ver10.schema.SearchScope;

/**
 * Unlike the generated class, the stub has setters only. Because access is by field, every value
 * set here is still written out when the request is marshalled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "startPoint",
    "endPoint",
    "scope",
    "searchFilter",
    "includeStartState",
    "maxMatches",
    "keepAliveTime"
})
@XmlRootElement(name = "FindEvents")
public class FindEvents {

    @XmlElement(name = "StartPoint", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar startPoint;

    @XmlElement(name = "EndPoint")
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar endPoint;

    @XmlElement(name = "Scope", required = true)
    protected SearchScope scope;

    @XmlElement(name = "SearchFilter", required = true)
    protected EventFilter searchFilter;

    @XmlElement(name = "IncludeStartState")
    protected boolean includeStartState;

    @XmlElement(name = "MaxMatches")
    protected Integer maxMatches;

    @XmlElement(name = "KeepAliveTime", required = true)
    protected Duration keepAliveTime;

    public void setStartPoint(XMLGregorianCalendar value) {
        this.startPoint = value;
    }

    public void setEndPoint(XMLGregorianCalendar value) {
        this.endPoint = value;
    }

    public void setScope(SearchScope value) {
        this.scope = value;
    }

    public void setSearchFilter(EventFilter value) {
        this.searchFilter = value;
    }

    public void setIncludeStartState(boolean value) {
        this.includeStartState = value;
    }

    public void setMaxMatches(Integer value) {
        this.maxMatches = value;
    }

    public void setKeepAliveTime(Duration value) {
        this.keepAliveTime = value;
    }

}
