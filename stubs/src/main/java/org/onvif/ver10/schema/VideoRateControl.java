// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type VideoRateControl, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoRateControl", propOrder = {
    "frameRateLimit",
    "encodingInterval",
    "bitrateLimit"
})
public class VideoRateControl {

    @XmlElement(name = "FrameRateLimit")
    protected int frameRateLimit;

    @XmlElement(name = "EncodingInterval")
    protected int encodingInterval;

    @XmlElement(name = "BitrateLimit")
    protected int bitrateLimit;

    public int getFrameRateLimit() {
        return frameRateLimit;
    }

    public void setFrameRateLimit(int value) {
        this.frameRateLimit = value;
    }

    public int getEncodingInterval() {
        return encodingInterval;
    }

    public void setEncodingInterval(int value) {
        this.encodingInterval = value;
    }

    public int getBitrateLimit() {
        return bitrateLimit;
    }

    public void setBitrateLimit(int value) {
        this.bitrateLimit = value;
    }

}
