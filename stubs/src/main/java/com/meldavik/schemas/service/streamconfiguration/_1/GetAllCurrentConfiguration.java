// Stand-in for the generated JAXB binding of the device's StreamConfiguration:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.streamconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"streamType"})
@XmlRootElement(name = "GetAllCurrentConfiguration")
public class GetAllCurrentConfiguration {

    protected String streamType;

    public String getStreamType() {
        return streamType;
    }

    public void setStreamType(String value) {
        this.streamType = value;
    }
}
