// Stand-in for the generated JAXB binding of the onvif ver10 events service (tev): element GetEventPropertiesResponse, written from its callers.
package org.onvif.ver10.events.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.oasis_open.docs.wsn.t_1.TopicSetType;

/**
 * Binds only TopicSet, unlike the generated class; JAXB skips the other response children when
 * unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "topicSet"
})
@XmlRootElement(name = "GetEventPropertiesResponse")
public class GetEventPropertiesResponse {

    @XmlElement(name = "TopicSet", namespace = "http://docs.oasis-open.org/wsn/t-1")
    protected TopicSetType topicSet;

    public TopicSetType getTopicSet() {
        return topicSet;
    }

    public void setTopicSet(TopicSetType value) {
        this.topicSet = value;
    }

}
