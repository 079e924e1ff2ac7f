/*
 * Binds WS-Addressing EndpointReference XML to objects through JAXB. Each from overload reduces
 * its input to a Reader or Source, unmarshals it with a fresh Unmarshaller from the one shared
 * JAXBContext, and returns a copy made by the private constructor. Address holds the text and
 * attributes of the Address child, and Elements holds the children and attributes of
 * ReferenceParameters and MetaData. Anything else on the root lands in attributes or elements.
 * Every JAXBException becomes a WebServiceException.
 */
package com.meldavik.camera.driver.util.ws;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.w3c.dom.Element;

@XmlRootElement(name = "EndpointReference", namespace = WsEndpointReference.NS)
public class WsEndpointReference {

    public static final String NS = "http://www.w3.org/2005/08/addressing";
    /**
     * Built once at class initialization; a failure here surfaces as an
     * ExceptionInInitializerError on first use of the class.
     */
    private static final JAXBContext jaxbContext = getJaxbContext();

    @XmlElement(name = "Address", namespace = WsEndpointReference.NS)
    private Address address;

    @XmlElement(name = "ReferenceParameters", namespace = WsEndpointReference.NS)
    private Elements referencePrameters;

    @XmlElement(name = "MetaData", namespace = WsEndpointReference.NS)
    private Elements metadata;

    @XmlAnyAttribute
    private Map<QName, String> attributes = new HashMap<>();

    /**
     * Child elements that match none of the three mapped names in NS are kept here as DOM
     * elements.
     */
    @XmlAnyElement
    private List<Element> elements = new ArrayList<>();

    /**
     * No-argument constructor that JAXB needs to create instances while unmarshalling.
     */
    protected WsEndpointReference() {
    }

    /**
     * Copies references only, so the copy shares its Address, Elements, map and list with the
     * unmarshalled object.
     */
    private WsEndpointReference(WsEndpointReference epr) {
        this.address = epr.address;
        this.metadata = epr.metadata;
        this.referencePrameters = epr.referencePrameters;
        this.attributes = epr.attributes;
        this.elements = epr.elements;
    }

    /**
     * Relies on toString of W3CEndpointReference giving the reference's XML.
     */
    public static WsEndpointReference from(W3CEndpointReference ref){
        return from(ref.toString());
    }

    public static WsEndpointReference from(String xml){
        return from(new StringReader(xml));
    }

    public static WsEndpointReference from(Reader reader){
        try {
            // A new Unmarshaller is made per call because, unlike JAXBContext, an Unmarshaller is
            // not safe to share across threads.
            return new WsEndpointReference((WsEndpointReference)jaxbContext.createUnmarshaller().unmarshal(reader));
        } catch (JAXBException e) {
            throw new WebServiceException("Unable to create WsEndpointReference from reader", e);
        }
    }

    public static WsEndpointReference from(Source src) {
        try {
            return new WsEndpointReference((WsEndpointReference)jaxbContext.createUnmarshaller().unmarshal(src));
        } catch (JAXBException e) {
            throw new WebServiceException("Unable to create WsEndpointReference from source", e);
        }
    }

    public Address getAddress() {
        return address;
    }

    public Elements getReferencePrameters() {
        return referencePrameters;
    }

    public Elements getMetadata() {
        return metadata;
    }

    /**
     * Returns the live map, so changes made through it show in this object.
     */
    public Map<QName, String> getAttributes() {
        return attributes;
    }

    public List<Element> getElements() {
        return elements;
    }

    private static JAXBContext getJaxbContext() {
        try {
            return JAXBContext.newInstance(WsEndpointReference.class);
        } catch (JAXBException e) {
            throw new WebServiceException("Unable to create JAXBContext for WsEndpointReference", e);
        }
    }

    public static final class Address {
        @XmlValue
        String uri;

        @XmlAnyAttribute
        Map<QName, String> attributes = new HashMap<>();

        public String getUri() {
            return uri;
        }

        public Map<QName, String> getAttributes() {
            return attributes;
        }
    }

    /**
     * One type serves both ReferenceParameters and MetaData, keeping their child elements and
     * attributes unparsed.
     */
    public static final class Elements {
        @XmlAnyElement
        List<Element> elements = new ArrayList<>();

        @XmlAnyAttribute
        Map<QName, String> attributes = new HashMap<>();

        public List<Element> getElements() {
            return elements;
        }

        public Map<QName, String> getAttributes() {
            return attributes;
        }
    }

}
