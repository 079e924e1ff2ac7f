// Stand-in for the generated JAXB binding of the onvif ver10 events service (tev): element CreatePullPointSubscription, written from its callers.
package org.onvif.ver10.events.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.oasis_open.docs.wsn.b_2.FilterType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "filter"
})
@XmlRootElement(name = "CreatePullPointSubscription")
public class CreatePullPointSubscription {

    // Only Filter is bound; the generated class also has InitialTerminationTime and
    // SubscriptionPolicy.
    @XmlElement(name = "Filter")
    protected FilterType filter;

    public void setFilter(FilterType value) {
        this.filter = value;
    }

}
