// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type MediaCapabilities, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MediaCapabilities", propOrder = {
    "xAddr",
    "streamingCapabilities",
    "extension"
})
public class MediaCapabilities {

    @XmlElement(name = "XAddr", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String xAddr;

    @XmlElement(name = "StreamingCapabilities", required = true)
    protected RealTimeStreamingCapabilities streamingCapabilities;

    @XmlElement(name = "Extension")
    protected MediaCapabilitiesExtension extension;

    public String getXAddr() {
        return xAddr;
    }

    public void setXAddr(String value) {
        this.xAddr = value;
    }

    public RealTimeStreamingCapabilities getStreamingCapabilities() {
        return streamingCapabilities;
    }

    public void setStreamingCapabilities(RealTimeStreamingCapabilities value) {
        this.streamingCapabilities = value;
    }

    public MediaCapabilitiesExtension getExtension() {
        return extension;
    }

    public void setExtension(MediaCapabilitiesExtension value) {
        this.extension = value;
    }

}
