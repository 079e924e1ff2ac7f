// Stand-in for the generated JAXB binding of the device's StreamConfiguration:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.streamconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"streamType", "streamSettingsList"})
@XmlRootElement(name = "SaveAllSettings")
public class SaveAllSettings {

    protected String streamType;

    protected StreamIDSettingsList streamSettingsList;

    public String getStreamType() {
        return streamType;
    }

    public void setStreamType(String value) {
        this.streamType = value;
    }

    public StreamIDSettingsList getStreamSettingsList() {
        return streamSettingsList;
    }

    public void setStreamSettingsList(StreamIDSettingsList value) {
        this.streamSettingsList = value;
    }
}
