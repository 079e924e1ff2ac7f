// Stand-in for the generated JAXB binding of the device's AudioOutput:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.audiooutput._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"streamParameters"})
@XmlRootElement(name = "ConnectResponse")
public class ConnectResponse {

    protected StreamParameters streamParameters;

    public StreamParameters getStreamParameters() {
        return streamParameters;
    }

    public void setStreamParameters(StreamParameters value) {
        this.streamParameters = value;
    }
}
