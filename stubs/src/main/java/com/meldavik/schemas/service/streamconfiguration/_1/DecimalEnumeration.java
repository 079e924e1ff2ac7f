// Stand-in for the generated JAXB binding of the device's StreamConfiguration:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.streamconfiguration._1;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DecimalEnumeration", propOrder = {"value"})
public class DecimalEnumeration {

    protected List<BigDecimal> value;

    public List<BigDecimal> getValue() {
        if (value == null) {
            value = new ArrayList<>();
        }
        return value;
    }
}
