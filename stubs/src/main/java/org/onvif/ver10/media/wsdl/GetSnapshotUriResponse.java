// Stand-in for the generated JAXB binding of the onvif ver10 media service (trt): element GetSnapshotUriResponse, written from its callers.
package org.onvif.ver10.media.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.MediaUri;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "mediaUri"
})
@XmlRootElement(name = "GetSnapshotUriResponse")
public class GetSnapshotUriResponse {

    @XmlElement(name = "MediaUri", required = true)
    protected MediaUri mediaUri;

    public MediaUri getMediaUri() {
        return mediaUri;
    }

    public void setMediaUri(MediaUri value) {
        this.mediaUri = value;
    }

}
