// Stand-in for the generated JAXB binding of the device's StreamDiscovery:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.streamdiscovery._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"connectionList"})
@XmlRootElement(name = "StreamQueryResponse")
public class StreamQueryResponse {

    protected ConnectionList connectionList;

    public ConnectionList getConnectionList() {
        return connectionList;
    }

    public void setConnectionList(ConnectionList value) {
        this.connectionList = value;
    }
}
