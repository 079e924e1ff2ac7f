// Stand-in for the generated JAXB binding of the device's StreamConfiguration:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.streamconfiguration._1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigurationInfo", propOrder = {"streamInfo"})
public class ConfigurationInfo {

    protected List<StreamConfigurationInfo> streamInfo;

    public List<StreamConfigurationInfo> getStreamInfo() {
        if (streamInfo == null) {
            streamInfo = new ArrayList<>();
        }
        return streamInfo;
    }
}
