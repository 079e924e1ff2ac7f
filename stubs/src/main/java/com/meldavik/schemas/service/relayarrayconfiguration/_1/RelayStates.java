// Stand-in for the generated JAXB binding of the device's RelayArrayConfiguration:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.relayarrayconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RelayStates", propOrder = {"offset", "length", "state1", "state2", "changed", "enabled"})
public class RelayStates {

    protected String offset;

    protected int length;

    protected String state1;

    protected String state2;

    protected String changed;

    protected String enabled;

    public String getOffset() {
        return offset;
    }

    public void setOffset(String value) {
        this.offset = value;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int value) {
        this.length = value;
    }

    public String getState1() {
        return state1;
    }

    public void setState1(String value) {
        this.state1 = value;
    }

    public String getState2() {
        return state2;
    }

    public void setState2(String value) {
        this.state2 = value;
    }

    public String getChanged() {
        return changed;
    }

    public void setChanged(String value) {
        this.changed = value;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String value) {
        this.enabled = value;
    }
}
