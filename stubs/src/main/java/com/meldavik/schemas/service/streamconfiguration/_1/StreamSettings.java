// Stand-in for the generated JAXB binding of the device's StreamConfiguration:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.streamconfiguration._1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamSettings", propOrder = {"setting"})
public class StreamSettings {

    protected List<Setting> setting;

    public List<Setting> getSetting() {
        if (setting == null) {
            setting = new ArrayList<>();
        }
        return setting;
    }
}
