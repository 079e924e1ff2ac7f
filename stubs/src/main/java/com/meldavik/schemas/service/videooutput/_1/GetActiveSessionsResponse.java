// Stand-in for the generated JAXB binding of the device's VideoOutput:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.videooutput._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"activeSessions", "maxSessions"})
@XmlRootElement(name = "GetActiveSessionsResponse")
public class GetActiveSessionsResponse {

    protected Integer activeSessions;

    protected Integer maxSessions;

    public Integer getActiveSessions() {
        return activeSessions;
    }

    public void setActiveSessions(Integer value) {
        this.activeSessions = value;
    }

    public Integer getMaxSessions() {
        return maxSessions;
    }

    public void setMaxSessions(Integer value) {
        this.maxSessions = value;
    }
}
