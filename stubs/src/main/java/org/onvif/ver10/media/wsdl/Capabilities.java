// Stand-in for the generated JAXB binding of the onvif ver10 media service (trt): type Capabilities, written from its callers.
package org.onvif.ver10.media.wsdl;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Global element Capabilities (ObjectFactory), not a root element. The lax any, the schema's extension
 * point, makes JAXB load this package's ObjectFactory, so a context built from this class reads the element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Capabilities", propOrder = {
    "profileCapabilities",
    "streamingCapabilities",
    "any"
})
public class Capabilities {

    @XmlElement(name = "ProfileCapabilities", required = true)
    protected ProfileCapabilities profileCapabilities;

    @XmlElement(name = "StreamingCapabilities", required = true)
    protected StreamingCapabilities streamingCapabilities;

    // There is no getAny here, unlike the generated class, so extension elements read into this
    // list cannot be reached.
    @XmlAnyElement(lax = true)
    protected List<Object> any;

    public ProfileCapabilities getProfileCapabilities() {
        return profileCapabilities;
    }

    public void setProfileCapabilities(ProfileCapabilities value) {
        this.profileCapabilities = value;
    }

    public StreamingCapabilities getStreamingCapabilities() {
        return streamingCapabilities;
    }

    public void setStreamingCapabilities(StreamingCapabilities value) {
        this.streamingCapabilities = value;
    }

}
