// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type FindEventResultList, written from its callers.
package org.onvif.ver10.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FindEventResultList", propOrder = {
    "searchState",
    "result"
})
public class FindEventResultList {

    @XmlElement(name = "SearchState", required = true)
    protected SearchState searchState;

    @XmlElement(name = "Result")
    protected List<FindEventResult> result;

    public SearchState getSearchState() {
        return searchState;
    }

    public void setSearchState(SearchState value) {
        this.searchState = value;
    }

    public List<FindEventResult> getResult() {
        if (result == null) {
            result = new ArrayList<>();
        }
        return this.result;
    }

}
