// Stand-in for the generated JAXB binding of the pellatec ver10 schema (tt): type VideoAttributes, written from its callers.
package org.pellatec.ver10.schema;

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

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public VideoEncoding getEncoding() {
        return encoding;
    }

    public float getFramerate() {
        return framerate;
    }

}
