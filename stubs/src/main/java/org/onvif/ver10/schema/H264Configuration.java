// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type H264Configuration, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "H264Configuration", propOrder = {
    "govLength",
    "h264Profile"
})
public class H264Configuration {

    @XmlElement(name = "GovLength")
    protected int govLength;

    @XmlElement(name = "H264Profile", required = true)
    protected H264Profile h264Profile;

    public int getGovLength() {
        return govLength;
    }

    public void setGovLength(int value) {
        this.govLength = value;
    }

    public H264Profile getH264Profile() {
        return h264Profile;
    }

    public void setH264Profile(H264Profile value) {
        this.h264Profile = value;
    }

}
