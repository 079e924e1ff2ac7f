// Stand-in for the generated JAXB binding of the onvif ver10 search service (tse): element GetMediaAttributesResponse, written from its callers.
package org.onvif.ver10.search.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.MediaAttributes;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "mediaAttributes"
})
@XmlRootElement(name = "GetMediaAttributesResponse")
public class GetMediaAttributesResponse {

    @XmlElement(name = "MediaAttributes")
    protected List<MediaAttributes> mediaAttributes;

    public List<MediaAttributes> getMediaAttributes() {
        if (mediaAttributes == null) {
            mediaAttributes = new ArrayList<>();
        }
        return this.mediaAttributes;
    }

}
