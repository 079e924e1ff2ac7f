// Stand-in for the generated JAXB binding of the onvif ver10 search service (tse): element EndSearch, written from its callers.
package org.onvif.ver10.search.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike the generated class, the stub has no getSearchToken.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "searchToken"
})
@XmlRootElement(name = "EndSearch")
public class EndSearch {

    @XmlElement(name = "SearchToken", required = true)
    protected String searchToken;

    public void setSearchToken(String value) {
        this.searchToken = value;
    }

}
