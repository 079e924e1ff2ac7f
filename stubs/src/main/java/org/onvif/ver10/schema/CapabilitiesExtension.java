// Stand-in for the generated JAXB binding of the onvif ver10 schema (tt): type CapabilitiesExtension, written from its callers.
package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The real class also binds DeviceIO, Display, Receiver and AnalyticsDevice, but this stub keeps
 * only Recording, Search and Replay.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CapabilitiesExtension", propOrder = {
    "recording",
    "search",
    "replay"
})
public class CapabilitiesExtension {

    @XmlElement(name = "Recording")
    protected RecordingCapabilities recording;

    @XmlElement(name = "Search")
    protected SearchCapabilities search;

    @XmlElement(name = "Replay")
    protected ReplayCapabilities replay;

    public RecordingCapabilities getRecording() {
        return recording;
    }

    public void setRecording(RecordingCapabilities value) {
        this.recording = value;
    }

    public SearchCapabilities getSearch() {
        return search;
    }

    public void setSearch(SearchCapabilities value) {
        this.search = value;
    }

    public ReplayCapabilities getReplay() {
        return replay;
    }

    public void setReplay(ReplayCapabilities value) {
        this.replay = value;
    }

}
