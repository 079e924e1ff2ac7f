// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type TrackInformation, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The generated class also has Description, DataFrom and DataTo elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TrackInformation", propOrder = {
    "trackToken",
    "trackType"
})
public class TrackInformation {

    @XmlElement(name = "TrackToken", required = true)
    protected String trackToken;

    @XmlElement(name = "TrackType", required = true)
    protected TrackType trackType;

    public String getTrackToken() {
        return trackToken;
    }

    public void setTrackToken(String value) {
        this.trackToken = value;
    }

    public TrackType getTrackType() {
        return trackType;
    }

    public void setTrackType(TrackType value) {
        this.trackType = value;
    }

}
