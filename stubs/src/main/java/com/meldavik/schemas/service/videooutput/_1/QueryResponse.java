// Stand-in for the generated JAXB binding of the device's VideoOutput:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.videooutput._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"streamCatalog"})
@XmlRootElement(name = "QueryResponse")
public class QueryResponse {

    protected StreamCatalog streamCatalog;

    public StreamCatalog getStreamCatalog() {
        return streamCatalog;
    }

    public void setStreamCatalog(StreamCatalog value) {
        this.streamCatalog = value;
    }
}
