// Stand-in for the generated JAXB binding of the device's AudioOutput:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.audiooutput._1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamCatalog", propOrder = {"entries"})
public class StreamCatalog {

    protected StreamCatalog.Entries entries;

    public StreamCatalog.Entries getEntries() {
        return entries;
    }

    public void setEntries(StreamCatalog.Entries value) {
        this.entries = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"streamParameters"})
    public static class Entries {

        protected List<StreamParameters> streamParameters;

        public List<StreamParameters> getStreamParameters() {
            if (streamParameters == null) {
                streamParameters = new ArrayList<>();
            }
            return streamParameters;
        }
    }
}
