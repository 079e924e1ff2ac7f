/*
 * JAXB binding for a UPnP GENA event body. Unmarshalling fills the property list and the
 * serviceType attribute. The getters hand them out without exposing null: the list is copied into
 * an immutable one, and the service type is wrapped in an Optional.
 */
package com.meldavik.camera.driver.meldavik.xml;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB root of a GENA NOTIFY body: a propertyset of the UPnP event namespace holding one property
 * element per changed state variable. The device names the service the event comes from in the
 * propertyset's serviceType attribute, for example
 * {@code <e:propertyset xmlns:e="urn:schemas-upnp-org:event-1-0"
 * serviceType="urn:schemas-meldavik-com:service:AlarmArrayConfiguration:1">}.
 */
@XmlRootElement(name = PropertySet.PROPERTYSET, namespace = PropertySet.EVENT_NAMESPACE)
public class PropertySet {
    /**
     * Package-visible so the root annotation and other classes of this package can refer to the
     * same namespace and name.
     */
    static final String EVENT_NAMESPACE = "urn:schemas-upnp-org:event-1-0";
    static final String PROPERTYSET = "propertyset";
    private static final String PROPERTY = "property";
    private static final String SERVICE_TYPE = "serviceType";

    /**
     * Repeated property elements of the event namespace are collected into this list; it stays
     * null when there are none.
     */
    @XmlElement(name = PROPERTY, namespace = EVENT_NAMESPACE)
    private List<Property> properties;

    @XmlAttribute(name = SERVICE_TYPE)
    private String serviceType;

    /**
     * An immutable copy; empty when the body holds no property.
     */
    public List<Property> getProperties() {
        // The copy means callers cannot change the list that was unmarshalled.
        return properties == null ? ImmutableList.of() : ImmutableList.copyOf(properties);
    }

    public Optional<String> getServiceType() {
        return Optional.ofNullable(serviceType);
    }

    @Override
    public String toString() {
        // Null fields are left out, so a body without a serviceType prints only its properties.
        return MoreObjects.toStringHelper(this)
                .add(SERVICE_TYPE, serviceType)
                .add(PROPERTY, properties)
                .omitNullValues()
                .toString();
    }
}
