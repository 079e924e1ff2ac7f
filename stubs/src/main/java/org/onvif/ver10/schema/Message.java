// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): element Message, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The generated class also has Key, Extension and the PropertyOperation attribute, which this stub
 * drops on unmarshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "source",
    "data"
})
@XmlRootElement(name = "Message")
public class Message {

    @XmlElement(name = "Source")
    protected ItemList source;

    @XmlElement(name = "Data")
    protected ItemList data;

    @XmlAttribute(name = "UtcTime", required = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar utcTime;

    public ItemList getSource() {
        return source;
    }

    public void setSource(ItemList value) {
        this.source = value;
    }

    public ItemList getData() {
        return data;
    }

    public void setData(ItemList value) {
        this.data = value;
    }

    public XMLGregorianCalendar getUtcTime() {
        return utcTime;
    }

    public void setUtcTime(XMLGregorianCalendar value) {
        this.utcTime = value;
    }

}
