/*
 * Builds a record of which ONVIF services a device offers and the address of each, using one of
 * two device-management requests. getCapabilities first sends GetServices with capabilities
 * included. If any service is listed, it matches each entry by namespace, unmarshals the embedded
 * media and events capability elements through the shared static JAXB context, and returns without
 * further requests. If the reply is empty or the request fails, it sends GetCapabilities for
 * category ALL instead and reads the same addresses and flags from that response's sections.
 * Callers then read the result through getters; the two event-flag getters send a new GetServices
 * request on each call.
 */
package com.meldavik.camera.onvif.soap;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.onvif.ver10.device.wsdl.GetCapabilities;
import org.onvif.ver10.device.wsdl.GetCapabilitiesResponse;
import org.onvif.ver10.device.wsdl.GetServices;
import org.onvif.ver10.device.wsdl.GetServicesResponse;
import org.onvif.ver10.device.wsdl.Service;
import org.onvif.ver10.media.wsdl.Capabilities;
import org.onvif.ver10.media.wsdl.ProfileCapabilities;
import org.onvif.ver10.media.wsdl.StreamingCapabilities;
import org.onvif.ver10.schema.CapabilitiesExtension;
import org.onvif.ver10.schema.CapabilityCategory;
import org.onvif.ver10.schema.EventCapabilities;
import org.onvif.ver10.schema.ImagingCapabilities;
import org.onvif.ver10.schema.MediaCapabilities;
import org.onvif.ver10.schema.PTZCapabilities;
import org.onvif.ver10.schema.RecordingCapabilities;
import org.onvif.ver10.schema.ReplayCapabilities;
import org.onvif.ver10.schema.SearchCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class OnvifCapabilities {
    private static final Logger LOG = LoggerFactory.getLogger(OnvifCapabilities.class);
    /**
     * Built once by the static block below for every instance; if creation throws, the error is
     * logged and the field is left unset.
     */
    private static JAXBContext jaxbContext;


    static {
        try {
            // Registers the service-level Capabilities classes of media, recording, replay,
            // search, imaging, events and PTZ, so the unmarshaller can turn any of those raw
            // capability elements into typed objects.
            jaxbContext = JAXBContext.newInstance(
                    org.onvif.ver10.media.wsdl.Capabilities.class, org.onvif.ver10.recording.wsdl.Capabilities.class, org.onvif.ver10.replay.wsdl.Capabilities.class,
                    org.onvif.ver10.search.wsdl.Capabilities.class, org.onvif.ver20.imaging.wsdl.Capabilities.class, org.onvif.ver10.events.wsdl.Capabilities.class,
                    org.onvif.ver20.ptz.wsdl.Capabilities.class);
        } catch (Exception ex) {
            LOG.error("Failed to init jaxb context", ex);
        }
    }

    /**
     * mediaXaddr and recordingXaddr stay Optional.empty() when the device reports
     * neither service.
     */
    private Optional<String> mediaXaddr = Optional.empty();
    private Optional<String> recordingXaddr = Optional.empty();
    /**
     * These address strings stay null when the matching service or section is absent; only
     * getPTZXaddr and getImagingXaddr wrap them in Optional.
     */
    private String ptzXaddr;
    private String eventsXaddr;
    private String replayXaddr;
    private String searchXaddr;
    private String imagingXaddr;
    /**
     * The support flags start false and are set to true only when the matching service entry or
     * capability section is found.
     */
    private boolean supportsPTZ = false;
    private boolean supportsEventing = false;
    private boolean supportsImaging = false;
    private boolean supportsRecording = false;
    private boolean supportsRtpMulticast = false;
    /**
     * pullSupport and WSSubscription are filled in only by the GetCapabilities path.
     */
    private boolean pullSupport = false;
    private boolean WSSubscription = false;
    private OnvifService deviceService;
    /**
     * Stays 0 when no profile capabilities are read.
     */
    private int maximumNumberOfProfiles;
    /**
     * Set only in the GetServices path, from the unmarshalled events capability element.
     */
    private org.onvif.ver10.events.wsdl.Capabilities eventsCapabilities;
    /**
     * Attempt to get the capabilities of the ONVIF device
     */
    public static OnvifCapabilities getCapabilities(OnvifService deviceService) throws JAXBException {
        OnvifCapabilities onvifCaps = new OnvifCapabilities();
        // getService returns an empty list on any exception, so a failed request also leads to the
        // GetCapabilities path below.
        List<Service> service = getService(deviceService);
        onvifCaps.deviceService = deviceService;
        if (!service.isEmpty()) {
            // One unmarshaller is created per call and reused for every entry.
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            // Each entry is checked against every namespace independently; if a namespace appears
            // twice, the later entry's address replaces the earlier one.
            for ( int i = 0; i < service.size(); i++){
                Optional<Service.Capabilities> serviceCapabilities = Optional.ofNullable(service.get(i).getCapabilities());
                String nameSpace = service.get(i).getNamespace();
                if (nameSpace.equals("http://www.onvif.org/ver10/media/wsdl")){
                    Object anyObj = serviceCapabilities.get().getAny();
                    // getAny holds the raw DOM element of the service's capabilities;
                    // unmarshalling it gives a JAXBElement whose value is the media Capabilities.
                    JAXBElement<Capabilities> mediaCapabilities = (JAXBElement) unmarshaller.unmarshal((Node) anyObj);
                    if (mediaCapabilities != null) {
                        onvifCaps.mediaXaddr = Optional.ofNullable(service.get(i).getXAddr());
                        ProfileCapabilities profileCaps = mediaCapabilities.getValue().getProfileCapabilities();
                        StreamingCapabilities streamingCaps = mediaCapabilities.getValue().getStreamingCapabilities();
                        // isRTPMulticast returns a Boolean that can be null, and null is treated
                        // as false.
                        onvifCaps.supportsRtpMulticast = streamingCaps.isRTPMulticast() != null ? streamingCaps.isRTPMulticast() : false;
                        if(profileCaps != null) { //Should not be null but just in case...
                            onvifCaps.maximumNumberOfProfiles = profileCaps.getMaximumNumberOfProfiles();
                        }
                    }
                }
                // For recording, replay, search, PTZ and imaging, only the address is taken and a
                // flag set; their capability elements are not parsed.
                if(nameSpace.equals("http://www.onvif.org/ver10/recording/wsdl")){
                    onvifCaps.recordingXaddr = Optional.ofNullable(service.get(i).getXAddr());
                    onvifCaps.supportsRecording=true;
                }
                if(nameSpace.equals("http://www.onvif.org/ver10/replay/wsdl")){
                    onvifCaps.replayXaddr = service.get(i).getXAddr();
                }
                if(nameSpace.equals("http://www.onvif.org/ver10/search/wsdl")){
                    onvifCaps.searchXaddr = service.get(i).getXAddr();
                }
                if(nameSpace.equals("http://www.onvif.org/ver20/ptz/wsdl")){
                    onvifCaps.ptzXaddr = service.get(i).getXAddr();
                    onvifCaps.supportsPTZ = true;
                }
                if(nameSpace.equals("http://www.onvif.org/ver10/events/wsdl")){
                    // Unmarshalled the same way as the media element above.
                    Object anyObj = serviceCapabilities.get().getAny();
                    JAXBElement<org.onvif.ver10.events.wsdl.Capabilities> eventsCapabilitiesElement = (JAXBElement) unmarshaller.unmarshal((Node) anyObj);
                    onvifCaps.eventsXaddr = service.get(i).getXAddr();
                    // Kept for isWSPullPointSupport and WSSubscriptionPolicySupport, which read
                    // it whenever GetServices returns entries.
                    onvifCaps.eventsCapabilities = eventsCapabilitiesElement.getValue();
                    onvifCaps.supportsEventing = true;
                }
                if (nameSpace.equals("http://www.onvif.org/ver20/imaging/wsdl")){
                    onvifCaps.imagingXaddr = service.get(i).getXAddr();
                    onvifCaps.supportsImaging = true;
                }
            }
            // Returns here whenever GetServices listed at least one service, so GetCapabilities is
            // not sent.
            return onvifCaps;
        }
        // if the above doesn't load anything, we're dealing with an older ONVIF camera. We will need to
        // register ONVIF using this method rather than the one above.
        org.onvif.ver10.schema.Capabilities capabilities = onvifCaps.getOnvifDeviceCapabilities();

        MediaCapabilities mediaCapabilities = capabilities.getMedia();
        if(mediaCapabilities != null) {
            onvifCaps.mediaXaddr = Optional.of(mediaCapabilities.getXAddr());
            onvifCaps.supportsRtpMulticast = mediaCapabilities.getStreamingCapabilities().isRTPMulticast();
            if(mediaCapabilities.getExtension() != null) {
                // In the GetCapabilities schema, the profile count sits under the media section's
                // extension rather than directly in the media section.
                onvifCaps.maximumNumberOfProfiles =
                        mediaCapabilities.getExtension().getProfileCapabilities().getMaximumNumberOfProfiles();
            }
        }
        // Recording, search and replay appear only inside the Capabilities extension in this
        // schema, so they are read only when the extension is present.
        Optional<CapabilitiesExtension> capabilitiesExt = Optional.ofNullable(capabilities.getExtension());
        if (capabilitiesExt.isPresent()) {
            Optional<RecordingCapabilities> recordingCapabilities = Optional.ofNullable(capabilities.getExtension().getRecording());
            if (recordingCapabilities.isPresent()) {
                onvifCaps.recordingXaddr = Optional.ofNullable(recordingCapabilities.get().getXAddr());
                onvifCaps.supportsRecording = true;
            }
            Optional<SearchCapabilities> searchCapabilities = Optional.ofNullable(capabilities.getExtension().getSearch());
            if(searchCapabilities.isPresent()){
                onvifCaps.searchXaddr = searchCapabilities.get().getXAddr();
            }
            Optional<ReplayCapabilities> replayCapabilities = Optional.ofNullable(capabilities.getExtension().getReplay());
            if (replayCapabilities.isPresent()){
                onvifCaps.replayXaddr = replayCapabilities.get().getXAddr();
            }
        }

        Optional<PTZCapabilities> ptzCapabilities = Optional.ofNullable(capabilities.getPTZ());
        if (ptzCapabilities.isPresent()) {
            onvifCaps.ptzXaddr = ptzCapabilities.get().getXAddr();
            onvifCaps.supportsPTZ = true;
        }

        Optional<EventCapabilities> eventCapabilities = Optional.ofNullable(capabilities.getEvents());
        if (eventCapabilities.isPresent()) {
            onvifCaps.eventsXaddr = eventCapabilities.get().getXAddr();
            // These two values are what isWSPullPointSupport and WSSubscriptionPolicySupport
            // return when no parsed events element is available.
            onvifCaps.pullSupport = eventCapabilities.get().isWSPullPointSupport();
            onvifCaps.WSSubscription = eventCapabilities.get().isWSSubscriptionPolicySupport();
            onvifCaps.supportsEventing = true;
        }

        Optional<ImagingCapabilities> imagingCapabilities = Optional.ofNullable(capabilities.getImaging());
        if (imagingCapabilities.isPresent()) {
            onvifCaps.imagingXaddr = imagingCapabilities.get().getXAddr();
            onvifCaps.supportsImaging = true;
        }
        return onvifCaps;
    }


    public boolean supportsRecording() {
        return supportsRecording;
    }

    /**
     * Boxes the primitive flag, so the result is never null.
     */
    public Boolean supportsPTZ() {
        return supportsPTZ;
    }

    public Boolean supportsImaging() {
        return supportsImaging;
    }

    public Boolean supportsEventing() {
        return supportsEventing;
    }

    public Optional<String> getMediaXaddr() {
        return mediaXaddr;
    }

    public Optional<String> getRecordingXaddr() {
        return recordingXaddr;
    }

    public Optional<String> getPTZXaddr() {
        return Optional.ofNullable(ptzXaddr);
    }

    /**
     * Unlike the PTZ and imaging getters, this one and the replay and search getters return null
     * when the address is absent.
     */
    public String getEventXaddr() {
        return eventsXaddr;
    }

    public String getReplayXaddr() {
        return replayXaddr;
    }

    public String getSearchXaddr() {
        return searchXaddr;
    }

    public Optional<String> getImagingXaddr() {
        return Optional.ofNullable(imagingXaddr);
    }

    public boolean isRTPMUlticastSupported() {
        return supportsRtpMulticast;
    }

    public boolean isWSPullPointSupport() {
        // Sends a fresh GetServices request on every call to choose the source. A non-empty reply
        // uses the events capabilities parsed earlier, when present; otherwise the GetCapabilities flag is used.
        if(eventsCapabilities != null && !getService(deviceService).isEmpty()){
            return eventsCapabilities.isWSPullPointSupport();
        }
        return pullSupport;
    }

    /**
     * Chooses its source in the same way as isWSPullPointSupport, including a new GetServices
     * request on every call.
     */
    public boolean WSSubscriptionPolicySupport(){
        if(eventsCapabilities != null && !getService(deviceService).isEmpty()){
            return eventsCapabilities.isWSSubscriptionPolicySupport();
        }
        return WSSubscription;
    }

    /**
     * Returns 0 when neither path read a profile count.
     */
    public Integer getMaximumNumberOfProfiles() {
        return maximumNumberOfProfiles;
    }

    /**
     * Retrieves service information from the ONVIF device
     */
    private static List<Service> getService(OnvifService deviceService) {
        try {
            GetServices getServices = new GetServices();
            // Asks the device to embed each service's capability element in the reply;
            // getCapabilities unmarshals these elements for media and events.
            getServices.setIncludeCapability(true);
            GetServicesResponse getServicesResponse = deviceService.execute(getServices, "http://www.onvif.org/ver10/device/wsdl/GetServices", GetServicesResponse.class);
            return getServicesResponse.getService();
        } catch (Exception e){
            // Any failure, including a SOAP fault or an authorization error, becomes an empty
            // list, which callers treat the same as a device that lists no services.
            return new ArrayList<>();
        }
    }


    /**
     * Get the capabilities of the device. This should only be used for older ONVIF devices.
     */
    private org.onvif.ver10.schema.Capabilities getOnvifDeviceCapabilities() {
        List<CapabilityCategory> categories = new ArrayList<>();
        // Category ALL requests every capability section in one reply, and the fallback path reads
        // the media, extension, PTZ, events and imaging sections from it.
        categories.add(CapabilityCategory.ALL);
        GetCapabilities getCapabilities = new GetCapabilities();
        getCapabilities.getCategory().addAll(categories);
        GetCapabilitiesResponse getCapabilitiesResponse = deviceService.execute(getCapabilities, "http://www.onvif.org/ver10/device/wsdl/GetCapabilities", GetCapabilitiesResponse.class);
        return getCapabilitiesResponse.getCapabilities();
    }


}
