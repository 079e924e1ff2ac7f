// Stand-in for the generated JAXB binding of the VAPIX event service (event1): element GetEventInstancesResponse, written from its callers.
package com.axis.vapix.ws.event1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import org.oasis_open.docs.wsn.t_1.TopicSetType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "topicSet"
})
@XmlRootElement(name = "GetEventInstancesResponse")
public class GetEventInstancesResponse {

    @XmlElement(name = "TopicSet", namespace = "http://docs.oasis-open.org/wsn/t-1")
    protected TopicSetType topicSet;

    public TopicSetType getTopicSet() {
        return topicSet;
    }
}
