// Stand-in for the generated JAXB binding of the device's VideoOutput:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.videooutput._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"sessionId", "refreshInterval"})
@XmlRootElement(name = "RefreshSession")
public class RefreshSession {

    protected String sessionId;

    protected int refreshInterval;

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
}
