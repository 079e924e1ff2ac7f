// Stand-in for the generated JAXB binding of the device's StreamConfiguration:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.streamconfiguration._1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StringEnumeration", propOrder = {"value"})
public class StringEnumeration {

    protected List<String> value;

    public List<String> getValue() {
        if (value == null) {
            value = new ArrayList<>();
        }
        return value;
    }
}
