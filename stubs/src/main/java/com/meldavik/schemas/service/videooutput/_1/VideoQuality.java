// Stand-in for the generated JAXB binding of the device's VideoOutput:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.videooutput._1;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoQuality", propOrder = {"format", "bitrate", "framerate", "customResWidth", "customResHeight"})
public class VideoQuality {

    protected String format;

    protected int bitrate;

    protected BigDecimal framerate;

    protected Integer customResWidth;

    protected Integer customResHeight;

    public String getFormat() {
        return format;
    }

    public void setFormat(String value) {
        this.format = value;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int value) {
        this.bitrate = value;
    }

    public BigDecimal getFramerate() {
        return framerate;
    }

    public void setFramerate(BigDecimal value) {
        this.framerate = value;
    }

    public Integer getCustomResWidth() {
        return customResWidth;
    }

    public void setCustomResWidth(Integer value) {
        this.customResWidth = value;
    }

    public Integer getCustomResHeight() {
        return customResHeight;
    }

    public void setCustomResHeight(Integer value) {
        this.customResHeight = value;
    }
}
