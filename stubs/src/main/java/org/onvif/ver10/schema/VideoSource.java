// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type VideoSource, written from its callers.
package org.onvif.ver10.schema;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoSource", propOrder = {
    "framerate",
    "resolution",
    "imaging",
    "extension"
})
public class VideoSource extends DeviceEntity {

    @XmlElement(name = "Framerate")
    protected float framerate;

    @XmlElement(name = "Resolution", required = true)
    protected VideoResolution resolution;

    @XmlElement(name = "Imaging")
    protected ImagingSettings imaging;

    @XmlElement(name = "Extension")
    protected VideoSourceExtension extension;

    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<>();

    public float getFramerate() {
        return framerate;
    }

    public void setFramerate(float value) {
        this.framerate = value;
    }

    public VideoResolution getResolution() {
        return resolution;
    }

    public void setResolution(VideoResolution value) {
        this.resolution = value;
    }

    public ImagingSettings getImaging() {
        return imaging;
    }

    public void setImaging(ImagingSettings value) {
        this.imaging = value;
    }

    public VideoSourceExtension getExtension() {
        return extension;
    }

    public void setExtension(VideoSourceExtension value) {
        this.extension = value;
    }

    public Map<QName, String> getOtherAttributes() {
        return otherAttributes;
    }

}
