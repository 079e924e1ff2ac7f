// Stand-in for the generated JAXB binding of the device's StreamConfiguration:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.streamconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntRange", propOrder = {"minValue", "maxValue", "_default"})
public class IntRange {

    protected Integer minValue;

    protected Integer maxValue;

    @XmlElement(name = "default")
    protected Integer _default;

    public Integer getMinValue() {
        return minValue;
    }

    public void setMinValue(Integer value) {
        this.minValue = value;
    }

    public Integer getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Integer value) {
        this.maxValue = value;
    }

    public Integer getDefault() {
        return _default;
    }

    public void setDefault(Integer value) {
        this._default = value;
    }
}
