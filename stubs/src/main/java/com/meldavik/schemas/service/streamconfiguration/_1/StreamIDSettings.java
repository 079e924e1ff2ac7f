// Stand-in for the generated JAXB binding of the device's StreamConfiguration:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.streamconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamIDSettings", propOrder = {"stream", "settings"})
public class StreamIDSettings {

    protected StreamID stream;

    protected StreamSettings settings;

    public StreamID getStream() {
        return stream;
    }

    public void setStream(StreamID value) {
        this.stream = value;
    }

    public StreamSettings getSettings() {
        return settings;
    }

    public void setSettings(StreamSettings value) {
        this.settings = value;
    }
}
