// Stand-in for the generated JAXB binding of the device's AudioOutput:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.audiooutput._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamSession", propOrder = {"sessionId", "refreshInterval", "transportURL"})
public class StreamSession {

    protected String sessionId;

    protected int refreshInterval;

    protected String transportURL;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String value) {
        this.sessionId = value;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(int value) {
        this.refreshInterval = value;
    }

    public String getTransportURL() {
        return transportURL;
    }

    public void setTransportURL(String value) {
        this.transportURL = value;
    }
}
