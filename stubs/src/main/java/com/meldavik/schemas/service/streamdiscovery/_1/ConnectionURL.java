// Stand-in for the generated JAXB binding of the device's StreamDiscovery:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.streamdiscovery._1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectionURL", propOrder = {"address", "transmission", "mimeType", "stream"})
public class ConnectionURL {

    protected String address;

    protected String transmission;

    protected String mimeType;

    protected List<StreamID> stream;

    public String getAddress() {
        return address;
    }

    public void setAddress(String value) {
        this.address = value;
    }

    public String getTransmission() {
        return transmission;
    }

    public void setTransmission(String value) {
        this.transmission = value;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String value) {
        this.mimeType = value;
    }

    public List<StreamID> getStream() {
        if (stream == null) {
            stream = new ArrayList<>();
        }
        return stream;
    }
}
