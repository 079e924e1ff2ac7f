// Stand-in for the generated JAXB binding of the device's MeldavikConfiguration:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.pelcoconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MeldavikConfig", propOrder = {"ntpAddress"})
public class MeldavikConfig {

    protected String ntpAddress;

    public String getNtpAddress() {
        return ntpAddress;
    }

    public void setNtpAddress(String value) {
        this.ntpAddress = value;
    }
}
