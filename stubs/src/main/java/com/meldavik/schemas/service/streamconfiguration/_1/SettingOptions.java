// Stand-in for the generated JAXB binding of the device's StreamConfiguration:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.streamconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SettingOptions", propOrder = {"name", "intRange", "stringEnumeration", "decimalEnumeration", "resolutionEnumeration"})
public class SettingOptions {

    protected String name;

    protected IntRange intRange;

    protected StringEnumeration stringEnumeration;

    protected DecimalEnumeration decimalEnumeration;

    protected ResolutionEnumeration resolutionEnumeration;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public IntRange getIntRange() {
        return intRange;
    }

    public void setIntRange(IntRange value) {
        this.intRange = value;
    }

    public StringEnumeration getStringEnumeration() {
        return stringEnumeration;
    }

    public void setStringEnumeration(StringEnumeration value) {
        this.stringEnumeration = value;
    }

    public DecimalEnumeration getDecimalEnumeration() {
        return decimalEnumeration;
    }

    public void setDecimalEnumeration(DecimalEnumeration value) {
        this.decimalEnumeration = value;
    }

    public ResolutionEnumeration getResolutionEnumeration() {
        return resolutionEnumeration;
    }

    public void setResolutionEnumeration(ResolutionEnumeration value) {
        this.resolutionEnumeration = value;
    }
}
