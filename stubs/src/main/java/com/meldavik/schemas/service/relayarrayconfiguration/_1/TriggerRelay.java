// Stand-in for the generated JAXB binding of the device's RelayArrayConfiguration:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.relayarrayconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"relayID", "mode", "relayConfig"})
@XmlRootElement(name = "TriggerRelay")
public class TriggerRelay {

    protected int relayID;

    protected int mode;

    protected RelayConfig relayConfig;

    public int getRelayID() {
        return relayID;
    }

    public void setRelayID(int value) {
        this.relayID = value;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int value) {
        this.mode = value;
    }

    public RelayConfig getRelayConfig() {
        return relayConfig;
    }

    public void setRelayConfig(RelayConfig value) {
        this.relayConfig = value;
    }
}
