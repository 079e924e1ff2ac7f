// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type StreamSetup, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike the generated class, this has no getters for Stream or Transport.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamSetup", propOrder = {
    "stream",
    "transport"
})
public class StreamSetup {

    @XmlElement(name = "Stream", required = true)
    protected StreamType stream;

    @XmlElement(name = "Transport", required = true)
    protected Transport transport;

    public void setStream(StreamType value) {
        this.stream = value;
    }

    public void setTransport(Transport value) {
        this.transport = value;
    }

}
