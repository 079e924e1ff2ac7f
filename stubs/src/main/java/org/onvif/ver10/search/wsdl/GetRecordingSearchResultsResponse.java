// Stand-in for the generated JAXB binding of the onvif ver10 search service (tse): element GetRecordingSearchResultsResponse, written from its callers.
package org.onvif.ver10.search.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.FindRecordingResultList;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "resultList"
})
@XmlRootElement(name = "GetRecordingSearchResultsResponse")
public class GetRecordingSearchResultsResponse {

    @XmlElement(name = "ResultList", required = true)
    protected FindRecordingResultList resultList;

    public FindRecordingResultList getResultList() {
        return resultList;
    }

    public void setResultList(FindRecordingResultList value) {
        this.resultList = value;
    }

}
