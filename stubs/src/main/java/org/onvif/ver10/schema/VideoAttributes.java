// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type VideoAttributes, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoAttributes", propOrder = {
    "bitrate",
    "width",
    "height",
    "encoding",
    "framerate"
})
public class VideoAttributes {

    @XmlElement(name = "Bitrate")
    protected Integer bitrate;

    @XmlElement(name = "Width")
    protected int width;

    @XmlElement(name = "Height")
    protected int height;

    @XmlElement(name = "Encoding", required = true)
    protected VideoEncoding encoding;

    @XmlElement(name = "Framerate")
    protected float framerate;

    public Integer getBitrate() {
        return bitrate;
    }

    public void setBitrate(Integer value) {
        this.bitrate = value;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int value) {
        this.width = value;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int value) {
        this.height = value;
    }

    public VideoEncoding getEncoding() {
        return encoding;
    }

    public void setEncoding(VideoEncoding value) {
        this.encoding = value;
    }

    public float getFramerate() {
        return framerate;
    }

    public void setFramerate(float value) {
        this.framerate = value;
    }

}
