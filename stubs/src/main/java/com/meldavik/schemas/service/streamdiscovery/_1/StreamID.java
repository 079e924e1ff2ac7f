// Stand-in for the generated JAXB binding of the device's StreamDiscovery:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.streamdiscovery._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamID", propOrder = {"type", "id"})
public class StreamID {

    protected String type;

    protected int id;

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public int getId() {
        return id;
    }

    public void setId(int value) {
        this.id = value;
    }
}
