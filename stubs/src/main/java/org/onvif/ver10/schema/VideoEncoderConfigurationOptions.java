// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type VideoEncoderConfigurationOptions, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike the generated class, the stub has no setJPEG, no setMPEG4 and no QualityRange field, so
 * the device's quality range is not available.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoEncoderConfigurationOptions", propOrder = {
    "jpeg",
    "mpeg4",
    "h264",
    "extension"
})
public class VideoEncoderConfigurationOptions {

    @XmlElement(name = "JPEG")
    protected JpegOptions jpeg;

    @XmlElement(name = "MPEG4")
    protected Mpeg4Options mpeg4;

    @XmlElement(name = "H264")
    protected H264Options h264;

    @XmlElement(name = "Extension")
    protected VideoEncoderOptionsExtension extension;

    public JpegOptions getJPEG() {
        return jpeg;
    }

    public Mpeg4Options getMPEG4() {
        return mpeg4;
    }

    public H264Options getH264() {
        return h264;
    }

    public void setH264(H264Options value) {
        this.h264 = value;
    }

    public VideoEncoderOptionsExtension getExtension() {
        return extension;
    }

    public void setExtension(VideoEncoderOptionsExtension value) {
        this.extension = value;
    }

}
