// Stand-in for the generated JAXB binding of the onvif ver10 media service (trt): type StreamingCapabilities, written from its callers.
package org.onvif.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamingCapabilities")
public class StreamingCapabilities {

    /**
     * Only RTPMulticast is bound; the schema type declares further streaming attributes.
     */
    @XmlAttribute(name = "RTPMulticast")
    protected Boolean rtpMulticast;

    public Boolean isRTPMulticast() {
        return rtpMulticast;
    }

    public void setRTPMulticast(Boolean value) {
        this.rtpMulticast = value;
    }

}
