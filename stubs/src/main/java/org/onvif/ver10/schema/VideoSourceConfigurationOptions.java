// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type VideoSourceConfigurationOptions, written from its callers.
package org.onvif.ver10.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The stub leaves out the schema's Extension element and its any-attribute map.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoSourceConfigurationOptions", propOrder = {
    "boundsRange",
    "videoSourceTokensAvailable"
})
public class VideoSourceConfigurationOptions {

    @XmlElement(name = "BoundsRange", required = true)
    protected IntRectangleRange boundsRange;

    @XmlElement(name = "VideoSourceTokensAvailable")
    protected List<String> videoSourceTokensAvailable;

    public IntRectangleRange getBoundsRange() {
        return boundsRange;
    }

    public void setBoundsRange(IntRectangleRange value) {
        this.boundsRange = value;
    }

    public List<String> getVideoSourceTokensAvailable() {
        if (videoSourceTokensAvailable == null) {
            videoSourceTokensAvailable = new ArrayList<>();
        }
        return this.videoSourceTokensAvailable;
    }

}
