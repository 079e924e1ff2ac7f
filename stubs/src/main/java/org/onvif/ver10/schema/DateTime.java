// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type DateTime, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DateTime", propOrder = {
    "time",
    "date"
})
public class DateTime {

    @XmlElement(name = "Time", required = true)
    protected Time time;

    @XmlElement(name = "Date", required = true)
    protected Date date;

    public Time getTime() {
        return time;
    }

    public Date getDate() {
        return date;
    }

    public void setTime(Time value) {
        this.time = value;
    }

    public void setDate(Date value) {
        this.date = value;
    }

}
