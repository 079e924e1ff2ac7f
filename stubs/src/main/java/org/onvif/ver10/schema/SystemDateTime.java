// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type SystemDateTime, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike the generated class, this has no Extension element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SystemDateTime", propOrder = {
    "dateTimeType",
    "daylightSavings",
    "timeZone",
    "utcDateTime",
    "localDateTime"
})
public class SystemDateTime {

    @XmlElement(name = "DateTimeType", required = true)
    protected SetDateTimeType dateTimeType;

    @XmlElement(name = "DaylightSavings")
    protected boolean daylightSavings;

    @XmlElement(name = "TimeZone")
    protected TimeZone timeZone;

    @XmlElement(name = "UTCDateTime")
    protected DateTime utcDateTime;

    @XmlElement(name = "LocalDateTime")
    protected DateTime localDateTime;

    public SetDateTimeType getDateTimeType() {
        return dateTimeType;
    }

    public void setDateTimeType(SetDateTimeType value) {
        this.dateTimeType = value;
    }

    public boolean isDaylightSavings() {
        return daylightSavings;
    }

    public void setDaylightSavings(boolean value) {
        this.daylightSavings = value;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone value) {
        this.timeZone = value;
    }

    public DateTime getUTCDateTime() {
        return utcDateTime;
    }

    public void setUTCDateTime(DateTime value) {
        this.utcDateTime = value;
    }

    public DateTime getLocalDateTime() {
        return localDateTime;
    }

    public void setLocalDateTime(DateTime value) {
        this.localDateTime = value;
    }

}
