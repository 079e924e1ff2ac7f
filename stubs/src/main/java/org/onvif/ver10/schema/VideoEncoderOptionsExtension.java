// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type VideoEncoderOptionsExtension, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike the generated class, the stub has no setters for JPEG or MPEG4 and no Extension element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoEncoderOptionsExtension", propOrder = {
    "jpeg",
    "mpeg4",
    "h264"
})
public class VideoEncoderOptionsExtension {

    @XmlElement(name = "JPEG")
    protected JpegOptions2 jpeg;

    @XmlElement(name = "MPEG4")
    protected Mpeg4Options2 mpeg4;

    @XmlElement(name = "H264")
    protected H264Options2 h264;

    public JpegOptions2 getJPEG() {
        return jpeg;
    }

    public Mpeg4Options2 getMPEG4() {
        return mpeg4;
    }

    public H264Options2 getH264() {
        return h264;
    }

    public void setH264(H264Options2 value) {
        this.h264 = value;
    }

}
