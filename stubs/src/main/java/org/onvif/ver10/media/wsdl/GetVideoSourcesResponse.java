// Stand-in for the generated JAXB binding of the onvif ver10 media service (trt): element GetVideoSourcesResponse, written from its callers.
package org.onvif.ver10.media.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.VideoSource;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "videoSources"
})
@XmlRootElement(name = "GetVideoSourcesResponse")
public class GetVideoSourcesResponse {

    @XmlElement(name = "VideoSources")
    protected List<VideoSource> videoSources;

    public List<VideoSource> getVideoSources() {
        if (videoSources == null) {
            videoSources = new ArrayList<>();
        }
        return this.videoSources;
    }

}
