// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type SearchScope, written from its callers.
package org.onvif.ver10.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The generated class also has RecordingInformationFilter and Extension elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchScope", propOrder = {
    "includedSources",
    "includedRecordings"
})
public class SearchScope {

    @XmlElement(name = "IncludedSources")
    protected List<SourceReference> includedSources;

    @XmlElement(name = "IncludedRecordings")
    protected List<String> includedRecordings;

    public List<SourceReference> getIncludedSources() {
        if (includedSources == null) {
            includedSources = new ArrayList<>();
        }
        return this.includedSources;
    }

    public List<String> getIncludedRecordings() {
        if (includedRecordings == null) {
            includedRecordings = new ArrayList<>();
        }
        return this.includedRecordings;
    }

}
