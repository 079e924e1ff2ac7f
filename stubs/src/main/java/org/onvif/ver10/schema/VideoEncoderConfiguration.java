// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type VideoEncoderConfiguration, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;

/**
 * Fields without getters carry the device's values back when a configuration is sent again.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoEncoderConfiguration", propOrder = {
    "encoding",
    "resolution",
    "quality",
    "rateControl",
    "mpeg4",
    "h264",
    "multicast",
    "sessionTimeout"
})
public class VideoEncoderConfiguration extends ConfigurationEntity {

    @XmlElement(name = "Encoding", required = true)
    protected VideoEncoding encoding;

    @XmlElement(name = "Resolution", required = true)
    protected VideoResolution resolution;

    @XmlElement(name = "Quality")
    protected float quality;

    @XmlElement(name = "RateControl")
    protected VideoRateControl rateControl;

    @XmlElement(name = "MPEG4")
    protected Mpeg4Configuration mpeg4;

    @XmlElement(name = "H264")
    protected H264Configuration h264;

    @XmlElement(name = "Multicast", required = true)
    protected MulticastConfiguration multicast;

    @XmlElement(name = "SessionTimeout", required = true)
    protected Duration sessionTimeout;

    public VideoEncoding getEncoding() {
        return encoding;
    }

    public void setEncoding(VideoEncoding value) {
        this.encoding = value;
    }

    public VideoResolution getResolution() {
        return resolution;
    }

    public void setResolution(VideoResolution value) {
        this.resolution = value;
    }

    public VideoRateControl getRateControl() {
        return rateControl;
    }

    public void setRateControl(VideoRateControl value) {
        this.rateControl = value;
    }

    public Mpeg4Configuration getMPEG4() {
        return mpeg4;
    }

    public void setMPEG4(Mpeg4Configuration value) {
        this.mpeg4 = value;
    }

    public H264Configuration getH264() {
        return h264;
    }

    public void setH264(H264Configuration value) {
        this.h264 = value;
    }

    public MulticastConfiguration getMulticast() {
        return multicast;
    }

    public void setMulticast(MulticastConfiguration value) {
        this.multicast = value;
    }

    // Unlike the generated class, the stub has no getQuality or getSessionTimeout, so these two
    // values are never readable here.
    public void setQuality(float value) {
        this.quality = value;
    }

    public void setSessionTimeout(Duration value) {
        this.sessionTimeout = value;
    }

}
