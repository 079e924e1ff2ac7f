// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type Mpeg4Options, written from its callers.
package org.onvif.ver10.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Mpeg4Options", propOrder = {
    "resolutionsAvailable",
    "govLengthRange",
    "frameRateRange",
    "encodingIntervalRange",
    "mpeg4ProfilesSupported"
})
public class Mpeg4Options {

    @XmlElement(name = "ResolutionsAvailable")
    protected List<VideoResolution> resolutionsAvailable;

    @XmlElement(name = "GovLengthRange", required = true)
    protected IntRange govLengthRange;

    @XmlElement(name = "FrameRateRange", required = true)
    protected IntRange frameRateRange;

    @XmlElement(name = "EncodingIntervalRange", required = true)
    protected IntRange encodingIntervalRange;

    @XmlElement(name = "Mpeg4ProfilesSupported")
    protected List<Mpeg4Profile> mpeg4ProfilesSupported;

    public List<VideoResolution> getResolutionsAvailable() {
        if (resolutionsAvailable == null) {
            resolutionsAvailable = new ArrayList<>();
        }
        return this.resolutionsAvailable;
    }

    // The generated class also has setters for these range fields.
    public IntRange getGovLengthRange() {
        return govLengthRange;
    }

    public IntRange getFrameRateRange() {
        return frameRateRange;
    }

    public IntRange getEncodingIntervalRange() {
        return encodingIntervalRange;
    }

    public List<Mpeg4Profile> getMpeg4ProfilesSupported() {
        if (mpeg4ProfilesSupported == null) {
            mpeg4ProfilesSupported = new ArrayList<>();
        }
        return this.mpeg4ProfilesSupported;
    }

}
