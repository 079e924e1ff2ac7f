// Stand-in for the generated JAXB binding of WS-BaseNotification (wsnt): type NotificationMessageHolderType, written from its callers.
package org.oasis_open.docs.wsn.b_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike the standard binding, this has no SubscriptionReference or ProducerReference, so neither
 * is kept from a message that is read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NotificationMessageHolderType", propOrder = {
    "topic",
    "message"
})
public class NotificationMessageHolderType {

    @XmlElement(name = "Topic")
    protected TopicExpressionType topic;

    @XmlElement(name = "Message", required = true)
    protected NotificationMessageHolderType.Message message;

    public TopicExpressionType getTopic() {
        return topic;
    }

    public void setTopic(TopicExpressionType value) {
        this.topic = value;
    }

    public NotificationMessageHolderType.Message getMessage() {
        return message;
    }

    public void setMessage(NotificationMessageHolderType.Message value) {
        this.message = value;
    }


    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "any"
    })
    public static class Message {

        @XmlAnyElement(lax = true)
        protected Object any;

        public Object getAny() {
            return any;
        }

        public void setAny(Object value) {
            this.any = value;
        }

    }
}
