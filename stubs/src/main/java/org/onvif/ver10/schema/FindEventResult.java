// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type FindEventResult, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

import org.oasis_open.docs.wsn.b_2.NotificationMessageHolderType;

/**
 * The event's message is a lax any; naming Message here lets it come back as that bean.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({Message.class})
@XmlType(name = "FindEventResult", propOrder = {
    "event"
})
public class FindEventResult {

    // The real class also has RecordingToken, TrackToken, Time and StartStateEvent, but this stub
    // keeps only Event.
    @XmlElement(name = "Event", required = true)
    protected NotificationMessageHolderType event;

    public NotificationMessageHolderType getEvent() {
        return event;
    }

    public void setEvent(NotificationMessageHolderType value) {
        this.event = value;
    }

}
