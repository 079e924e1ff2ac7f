// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type H264Options, written from its callers.
package org.onvif.ver10.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "H264Options", propOrder = {
    "resolutionsAvailable",
    "govLengthRange",
    "frameRateRange",
    "encodingIntervalRange",
    "h264ProfilesSupported"
})
public class H264Options {

    @XmlElement(name = "ResolutionsAvailable")
    protected List<VideoResolution> resolutionsAvailable;

    @XmlElement(name = "GovLengthRange", required = true)
    protected IntRange govLengthRange;

    @XmlElement(name = "FrameRateRange", required = true)
    protected IntRange frameRateRange;

    @XmlElement(name = "EncodingIntervalRange", required = true)
    protected IntRange encodingIntervalRange;

    @XmlElement(name = "H264ProfilesSupported")
    protected List<H264Profile> h264ProfilesSupported;

    public List<VideoResolution> getResolutionsAvailable() {
        if (resolutionsAvailable == null) {
            resolutionsAvailable = new ArrayList<>();
        }
        return this.resolutionsAvailable;
    }

    public IntRange getGovLengthRange() {
        return govLengthRange;
    }

    public void setGovLengthRange(IntRange value) {
        this.govLengthRange = value;
    }

    public IntRange getFrameRateRange() {
        return frameRateRange;
    }

    public void setFrameRateRange(IntRange value) {
        this.frameRateRange = value;
    }

    public IntRange getEncodingIntervalRange() {
        return encodingIntervalRange;
    }

    public void setEncodingIntervalRange(IntRange value) {
        this.encodingIntervalRange = value;
    }

    public List<H264Profile> getH264ProfilesSupported() {
        if (h264ProfilesSupported == null) {
            h264ProfilesSupported = new ArrayList<>();
        }
        return this.h264ProfilesSupported;
    }

}
