// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type Date, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Date", propOrder = {
    "year",
    "month",
    "day"
})
public class Date {

    @XmlElement(name = "Year")
    protected int year;

    @XmlElement(name = "Month")
    protected int month;

    @XmlElement(name = "Day")
    protected int day;

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public void setYear(int value) {
        this.year = value;
    }

    public void setMonth(int value) {
        this.month = value;
    }

    public void setDay(int value) {
        this.day = value;
    }

}
