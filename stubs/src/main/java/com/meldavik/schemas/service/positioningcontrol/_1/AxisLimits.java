// Stand-in for the generated JAXB binding of the device's PositioningControl:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.positioningcontrol._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AxisLimits", propOrder = {"min", "max"})
public class AxisLimits {

    protected Xyz min;

    protected Xyz max;

    public Xyz getMin() {
        return min;
    }

    public void setMin(Xyz value) {
        this.min = value;
    }

    public Xyz getMax() {
        return max;
    }

    public void setMax(Xyz value) {
        this.max = value;
    }
}
