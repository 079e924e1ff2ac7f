// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type Capabilities, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The real class also binds Analytics and Device, with getAnalytics and getDevice, but this stub
 * has neither.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Capabilities", propOrder = {
    "events",
    "imaging",
    "media",
    "ptz",
    "extension"
})
public class Capabilities {

    @XmlElement(name = "Events")
    protected EventCapabilities events;

    @XmlElement(name = "Imaging")
    protected ImagingCapabilities imaging;

    @XmlElement(name = "Media")
    protected MediaCapabilities media;

    @XmlElement(name = "PTZ")
    protected PTZCapabilities ptz;

    @XmlElement(name = "Extension")
    protected CapabilitiesExtension extension;

    public EventCapabilities getEvents() {
        return events;
    }

    public void setEvents(EventCapabilities value) {
        this.events = value;
    }

    public ImagingCapabilities getImaging() {
        return imaging;
    }

    public void setImaging(ImagingCapabilities value) {
        this.imaging = value;
    }

    public MediaCapabilities getMedia() {
        return media;
    }

    public void setMedia(MediaCapabilities value) {
        this.media = value;
    }

    public PTZCapabilities getPTZ() {
        return ptz;
    }

    public void setPTZ(PTZCapabilities value) {
        this.ptz = value;
    }

    public CapabilitiesExtension getExtension() {
        return extension;
    }

    public void setExtension(CapabilitiesExtension value) {
        this.extension = value;
    }

}
