// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type JpegOptions, written from its callers.
package org.onvif.ver10.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JpegOptions", propOrder = {
    "resolutionsAvailable",
    "frameRateRange",
    "encodingIntervalRange"
})
public class JpegOptions {

    @XmlElement(name = "ResolutionsAvailable")
    protected List<VideoResolution> resolutionsAvailable;

    @XmlElement(name = "FrameRateRange", required = true)
    protected IntRange frameRateRange;

    @XmlElement(name = "EncodingIntervalRange", required = true)
    protected IntRange encodingIntervalRange;

    // The generated class also has setters for both ranges.
    public List<VideoResolution> getResolutionsAvailable() {
        if (resolutionsAvailable == null) {
            resolutionsAvailable = new ArrayList<>();
        }
        return this.resolutionsAvailable;
    }

    public IntRange getFrameRateRange() {
        return frameRateRange;
    }

    public IntRange getEncodingIntervalRange() {
        return encodingIntervalRange;
    }

}
