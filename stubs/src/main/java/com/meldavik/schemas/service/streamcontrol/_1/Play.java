// Stand-in for the generated JAXB binding of the device's StreamControl:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.streamcontrol._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"sessionId", "speed", "maxBytes", "actionVersion", "asyncId"})
@XmlRootElement(name = "Play")
public class Play {

    protected String sessionId;

    protected float speed;

    protected int maxBytes;

    protected String actionVersion;

    protected int asyncId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String value) {
        this.sessionId = value;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float value) {
        this.speed = value;
    }

    public int getMaxBytes() {
        return maxBytes;
    }

    public void setMaxBytes(int value) {
        this.maxBytes = value;
    }

    public String getActionVersion() {
        return actionVersion;
    }

    public void setActionVersion(String value) {
        this.actionVersion = value;
    }

    public int getAsyncId() {
        return asyncId;
    }

    public void setAsyncId(int value) {
        this.asyncId = value;
    }
}
