// Stand-in for the generated JAXB binding of the device's StreamDiscovery:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.streamdiscovery._1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectionList", propOrder = {"connectionURL"})
public class ConnectionList {

    protected List<ConnectionURL> connectionURL;

    public List<ConnectionURL> getConnectionURL() {
        if (connectionURL == null) {
            connectionURL = new ArrayList<>();
        }
        return connectionURL;
    }
}
