// Stand-in for the generated JAXB binding of the device's StreamConfiguration:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.streamconfiguration._1;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Setting", propOrder = {"name", "stringValue", "intValue", "decimalValue", "resolutionValue"})
public class Setting {

    protected String name;

    protected String stringValue;

    protected Long intValue;

    protected BigDecimal decimalValue;

    protected Resolution resolutionValue;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String value) {
        this.stringValue = value;
    }

    public Long getIntValue() {
        return intValue;
    }

    public void setIntValue(Long value) {
        this.intValue = value;
    }

    public BigDecimal getDecimalValue() {
        return decimalValue;
    }

    public void setDecimalValue(BigDecimal value) {
        this.decimalValue = value;
    }

    public Resolution getResolutionValue() {
        return resolutionValue;
    }

    public void setResolutionValue(Resolution value) {
        this.resolutionValue = value;
    }
}
