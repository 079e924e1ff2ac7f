// Stand-in for the generated JAXB binding of the device's RelayArrayConfiguration:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.relayarrayconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RelayConfig", propOrder = {"mode"})
public class RelayConfig {

    protected int mode;

    public int getMode() {
        return mode;
    }

    public void setMode(int value) {
        this.mode = value;
    }
}
