// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type TimeZone, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TimeZone", propOrder = {
    "tz"
})
public class TimeZone {

    @XmlElement(name = "TZ", required = true)
    protected String tz;

    public String getTZ() {
        return tz;
    }

    public void setTZ(String value) {
        this.tz = value;
    }

}
