// Stand-in for the generated JAXB binding of the onvif ver10 search service (tse): element GetEventSearchResultsResponse, written from its callers.
package org.onvif.ver10.search.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.FindEventResultList;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "resultList"
})
@XmlRootElement(name = "GetEventSearchResultsResponse")
public class GetEventSearchResultsResponse {

    @XmlElement(name = "ResultList", required = true)
    protected FindEventResultList resultList;

    public FindEventResultList getResultList() {
        return resultList;
    }

    public void setResultList(FindEventResultList value) {
        this.resultList = value;
    }

}
