// Stand-in for the generated JAXB binding of the device's StreamConfiguration:1 SOAP service, written from its callers.
package com.meldavik.schemas.service.streamconfiguration._1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamConfigurationInfo", propOrder = {"stream", "result"})
public class StreamConfigurationInfo {

    protected StreamID stream;

    protected StreamConfigurationInfo.Result result;

    public StreamID getStream() {
        return stream;
    }

    public void setStream(StreamID value) {
        this.stream = value;
    }

    public StreamConfigurationInfo.Result getResult() {
        return result;
    }

    public void setResult(StreamConfigurationInfo.Result value) {
        this.result = value;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"setting", "settingOptions"})
    public static class Result {

        protected List<Setting> setting;

        protected List<SettingOptions> settingOptions;

        public List<Setting> getSetting() {
            if (setting == null) {
                setting = new ArrayList<>();
            }
            return setting;
        }

        public List<SettingOptions> getSettingOptions() {
            if (settingOptions == null) {
                settingOptions = new ArrayList<>();
            }
            return settingOptions;
        }
    }
}
