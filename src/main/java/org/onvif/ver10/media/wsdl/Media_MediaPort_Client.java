/*
 * Runs a command-line client for the media web service. main resolves a WSDL location, builds a
 * MediaService from that location and SERVICE_NAME, gets the Media port proxy, and then calls the
 * port's operations one after another in the written order. Each call sits in its own brace block:
 * it logs the operation name, builds the arguments, invokes the port and, when the operation has a
 * result, prints that result through its string form. The port proxy is the only state the blocks
 * share, and no block's result is fed into another. Because main declares throws Exception, the
 * first call that throws ends the run, so later blocks and the System.exit call are skipped.
 */
package org.onvif.ver10.media.wsdl;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.xml.namespace.QName;

import org.onvif.ver10.schema.AudioDecoderConfiguration;
import org.onvif.ver10.schema.AudioDecoderConfigurationOptions;
import org.onvif.ver10.schema.AudioEncoderConfiguration;
import org.onvif.ver10.schema.AudioEncoderConfigurationOptions;
import org.onvif.ver10.schema.AudioOutput;
import org.onvif.ver10.schema.AudioOutputConfiguration;
import org.onvif.ver10.schema.AudioOutputConfigurationOptions;
import org.onvif.ver10.schema.AudioSource;
import org.onvif.ver10.schema.AudioSourceConfiguration;
import org.onvif.ver10.schema.AudioSourceConfigurationOptions;
import org.onvif.ver10.schema.MediaUri;
import org.onvif.ver10.schema.MetadataConfiguration;
import org.onvif.ver10.schema.MetadataConfigurationOptions;
import org.onvif.ver10.schema.OSDConfiguration;
import org.onvif.ver10.schema.Profile;
import org.onvif.ver10.schema.StreamSetup;
import org.onvif.ver10.schema.VideoAnalyticsConfiguration;
import org.onvif.ver10.schema.VideoEncoderConfiguration;
import org.onvif.ver10.schema.VideoEncoderConfigurationOptions;
import org.onvif.ver10.schema.VideoSource;
import org.onvif.ver10.schema.VideoSourceConfiguration;
import org.onvif.ver10.schema.VideoSourceConfigurationOptions;

/**
 * Final class with a private constructor and only static members, so main is its only entry point;
 * nothing creates or subclasses it.
 */
public final class Media_MediaPort_Client {

    /**
     * Qualified name of the service element to bind: the media WSDL namespace plus the local part
     * MediaService. The Service constructor looks this name up inside whatever WSDL wsdlURL points
     * to, so a document that does not declare this service cannot yield the port.
     */
    private static final QName SERVICE_NAME = new QName("http://www.onvif.org/ver10/media/wsdl", "MediaService");

    /**
     * Private so the class cannot be instantiated; every member main uses is static.
     */
    private Media_MediaPort_Client() {
    }

    /**
     * Drives the whole run: resolve the WSDL location, create the service and port, then call each
     * operation in the fixed order below. An exception from service creation or from any port call
     * leaves main through its throws clause, and the blocks after it do not run.
     */
    public static void main(String args[]) throws Exception { 
        // Starts from the location carried by MediaService. This value stays in effect when there
        // is no usable first argument, or when the argument cannot be turned into a URL.
        URL wsdlURL = MediaService.WSDL_LOCATION;
        // Only the first argument is read; a missing, null or empty one skips the override, and
        // any further arguments are ignored.
        if (args.length > 0 && args[0] != null && !"".equals(args[0])) { 
            // The argument is first treated as a local path, so the same string can name either a
            // file or a URL.
            File wsdlFile = new File(args[0]);
            try {
                // An existing file takes precedence. For example, an argument naming a WSDL file
                // in the working directory becomes a file-scheme URL through toURI, which also
                // escapes characters such as spaces.
                if (wsdlFile.exists()) {
                    wsdlURL = wsdlFile.toURI().toURL();
                } else {
                    // Reached only when no file of that name exists; the string must then parse as
                    // an absolute URL with a protocol the JVM knows, or MalformedURLException is
                    // thrown.
                    wsdlURL = new URL(args[0]);
                }
            } catch (MalformedURLException e) {
              // A malformed string leaves wsdlURL at its earlier value, because the assignment in
              // the try never completes. The stack trace is printed and the run continues with the
              // default location.
              e.printStackTrace();
            }
        }
      
        // The WSDL at wsdlURL is read when the service object is built, so a location that cannot
        // be read fails here, before any operation is invoked.
        MediaService ss = new MediaService(wsdlURL, SERVICE_NAME);
        // The port is a JAX-WS proxy implementing Media: each method call turns its arguments into
        // a request message, sends it and returns the decoded response, or throws on a fault.
        // Every block below uses this single proxy.
        Media port = ss.getMediaPort();  
        
        {
        // Each block has its own braces, so its locals exist only inside it, and it prints the
        // Invoking line before building arguments. For void operations like this one nothing is
        // printed after the call, so a completed call shows only that line.
        System.out.println("Invoking removePTZConfiguration...");
        String _removePTZConfiguration_profileToken = "";
        // The remove operations take only a profile token, never a configuration token; the string
        // is sent as the single request field.
        port.removePTZConfiguration(_removePTZConfiguration_profileToken);


        }
        {
        System.out.println("Invoking removeVideoSourceConfiguration...");
        String _removeVideoSourceConfiguration_profileToken = "";
        port.removeVideoSourceConfiguration(_removeVideoSourceConfiguration_profileToken);


        }
        {
        // Takes the same single profile token as the remove calls; the matching start call comes
        // later in the sequence, so the service sees the stop request first.
        System.out.println("Invoking stopMulticastStreaming...");
        String _stopMulticastStreaming_profileToken = "";
        port.stopMulticastStreaming(_stopMulticastStreaming_profileToken);


        }
        {
        // First block that keeps a result: the returned value is stored in a local and printed
        // right after the call.
        System.out.println("Invoking createProfile...");
        String _createProfile_name = "";
        String _createProfile_token = "";
        // Takes a name and a token. The returned Profile is only printed and never passed on, so
        // the later getProfile and deleteProfile blocks send their own token strings rather than
        // anything from this result.
        Profile _createProfile__return = port.createProfile(_createProfile_name, _createProfile_token);
        // String concatenation calls the result's toString, or writes null if the port returned
        // null.
        System.out.println("createProfile.result=" + _createProfile__return);


        }
        {
        // The add operations take two plain string tokens: profile first, configuration second.
        // Swapping the two locals would still compile and would send each value in the other's
        // request field.
        System.out.println("Invoking addVideoSourceConfiguration...");
        String _addVideoSourceConfiguration_profileToken = "";
        String _addVideoSourceConfiguration_configurationToken = "";
        port.addVideoSourceConfiguration(_addVideoSourceConfiguration_profileToken, _addVideoSourceConfiguration_configurationToken);


        }
        {
        // The single-item get calls take one configuration token and return one configuration
        // object, which is printed the same way as createProfile's result.
        System.out.println("Invoking getVideoEncoderConfiguration...");
        String _getVideoEncoderConfiguration_configurationToken = "";
        VideoEncoderConfiguration _getVideoEncoderConfiguration__return = port.getVideoEncoderConfiguration(_getVideoEncoderConfiguration_configurationToken);
        System.out.println("getVideoEncoderConfiguration.result=" + _getVideoEncoderConfiguration__return);


        }
        {
        System.out.println("Invoking getServiceCapabilities...");
        // Needs no input, so no locals are built first. Capabilities is a type from this package,
        // not from the shared schema package imported above.
        Capabilities _getServiceCapabilities__return = port.getServiceCapabilities();
        System.out.println("getServiceCapabilities.result=" + _getServiceCapabilities__return);


        }
        {
        // The configuration-options queries take the configuration token first and the profile
        // token second, the reverse of the order used by the add operations.
        System.out.println("Invoking getVideoEncoderConfigurationOptions...");
        String _getVideoEncoderConfigurationOptions_configurationToken = "";
        String _getVideoEncoderConfigurationOptions_profileToken = "";
        VideoEncoderConfigurationOptions _getVideoEncoderConfigurationOptions__return = port.getVideoEncoderConfigurationOptions(_getVideoEncoderConfigurationOptions_configurationToken, _getVideoEncoderConfigurationOptions_profileToken);
        System.out.println("getVideoEncoderConfigurationOptions.result=" + _getVideoEncoderConfigurationOptions__return);


        }
        {
        System.out.println("Invoking getOSDs...");
        String _getOSDs_configurationToken = "";
        // Returns a list. Printing it uses List.toString, which wraps each element's own string
        // form in square brackets, so an empty list prints as [].
        List<OSDConfiguration> _getOSDs__return = port.getOSDs(_getOSDs_configurationToken);
        System.out.println("getOSDs.result=" + _getOSDs__return);


        }
        {
        System.out.println("Invoking removeAudioEncoderConfiguration...");
        String _removeAudioEncoderConfiguration_profileToken = "";
        port.removeAudioEncoderConfiguration(_removeAudioEncoderConfiguration_profileToken);


        }
        {
        // The compatible-configuration queries take only a profile token and return a list, which
        // is printed on one line.
        System.out.println("Invoking getCompatibleAudioEncoderConfigurations...");
        String _getCompatibleAudioEncoderConfigurations_profileToken = "";
        List<AudioEncoderConfiguration> _getCompatibleAudioEncoderConfigurations__return = port.getCompatibleAudioEncoderConfigurations(_getCompatibleAudioEncoderConfigurations_profileToken);
        System.out.println("getCompatibleAudioEncoderConfigurations.result=" + _getCompatibleAudioEncoderConfigurations__return);


        }
        {
        System.out.println("Invoking getAudioEncoderConfiguration...");
        String _getAudioEncoderConfiguration_configurationToken = "";
        AudioEncoderConfiguration _getAudioEncoderConfiguration__return = port.getAudioEncoderConfiguration(_getAudioEncoderConfiguration_configurationToken);
        System.out.println("getAudioEncoderConfiguration.result=" + _getAudioEncoderConfiguration__return);


        }
        {
        System.out.println("Invoking getAudioOutputConfiguration...");
        String _getAudioOutputConfiguration_configurationToken = "";
        AudioOutputConfiguration _getAudioOutputConfiguration__return = port.getAudioOutputConfiguration(_getAudioOutputConfiguration_configurationToken);
        System.out.println("getAudioOutputConfiguration.result=" + _getAudioOutputConfiguration__return);


        }
        {
        // The configuration set operations take a whole configuration object plus a boolean flag
        // and return nothing, so the block prints only its Invoking line.
        System.out.println("Invoking setAudioOutputConfiguration...");
        AudioOutputConfiguration _setAudioOutputConfiguration_configuration = null;
        boolean _setAudioOutputConfiguration_forcePersistence = false;
        port.setAudioOutputConfiguration(_setAudioOutputConfiguration_configuration, _setAudioOutputConfiguration_forcePersistence);


        }
        {
        // Returns a MediaUri object for the profile token; the whole object is printed, not an
        // address string taken from it.
        System.out.println("Invoking getSnapshotUri...");
        String _getSnapshotUri_profileToken = "";
        MediaUri _getSnapshotUri__return = port.getSnapshotUri(_getSnapshotUri_profileToken);
        System.out.println("getSnapshotUri.result=" + _getSnapshotUri__return);


        }
        {
        System.out.println("Invoking removeVideoEncoderConfiguration...");
        String _removeVideoEncoderConfiguration_profileToken = "";
        port.removeVideoEncoderConfiguration(_removeVideoEncoderConfiguration_profileToken);


        }
        {
        System.out.println("Invoking getStreamUri...");
        StreamSetup _getStreamUri_streamSetup = null;
        String _getStreamUri_profileToken = "";
        // Takes its arguments as the stream setup first and the profile token second, unlike the
        // other profile-based queries, where the token comes first or alone.
        MediaUri _getStreamUri__return = port.getStreamUri(_getStreamUri_streamSetup, _getStreamUri_profileToken);
        System.out.println("getStreamUri.result=" + _getStreamUri__return);


        }
        {
        System.out.println("Invoking createOSD...");
        // The OSD operations differ from the rest: each takes one request object of a type from
        // this package and returns a matching response object, instead of separate fields and a
        // plain result.
        CreateOSD _createOSD_parameters = null;
        CreateOSDResponse _createOSD__return = port.createOSD(_createOSD_parameters);
        System.out.println("createOSD.result=" + _createOSD__return);


        }
        {
        System.out.println("Invoking getVideoSourceConfigurations...");
        // The list-all queries take no arguments and return every configuration of one kind in a
        // single list.
        List<VideoSourceConfiguration> _getVideoSourceConfigurations__return = port.getVideoSourceConfigurations();
        System.out.println("getVideoSourceConfigurations.result=" + _getVideoSourceConfigurations__return);


        }
        {
        System.out.println("Invoking addVideoAnalyticsConfiguration...");
        String _addVideoAnalyticsConfiguration_profileToken = "";
        String _addVideoAnalyticsConfiguration_configurationToken = "";
        port.addVideoAnalyticsConfiguration(_addVideoAnalyticsConfiguration_profileToken, _addVideoAnalyticsConfiguration_configurationToken);


        }
        {
        // Started here after stopMulticastStreaming ran earlier in the sequence; both calls take
        // the same kind of profile token.
        System.out.println("Invoking startMulticastStreaming...");
        String _startMulticastStreaming_profileToken = "";
        port.startMulticastStreaming(_startMulticastStreaming_profileToken);


        }
        {
        System.out.println("Invoking setSynchronizationPoint...");
        String _setSynchronizationPoint_profileToken = "";
        // A void call with one profile token; only the Invoking line shows that it ran.
        port.setSynchronizationPoint(_setSynchronizationPoint_profileToken);


        }
        {
        System.out.println("Invoking addAudioSourceConfiguration...");
        String _addAudioSourceConfiguration_profileToken = "";
        String _addAudioSourceConfiguration_configurationToken = "";
        port.addAudioSourceConfiguration(_addAudioSourceConfiguration_profileToken, _addAudioSourceConfiguration_configurationToken);


        }
        {
        System.out.println("Invoking addAudioOutputConfiguration...");
        String _addAudioOutputConfiguration_profileToken = "";
        String _addAudioOutputConfiguration_configurationToken = "";
        port.addAudioOutputConfiguration(_addAudioOutputConfiguration_profileToken, _addAudioOutputConfiguration_configurationToken);


        }
        {
        // Same shape as the other compatibility queries, with metadata configurations as the list
        // element type.
        System.out.println("Invoking getCompatibleMetadataConfigurations...");
        String _getCompatibleMetadataConfigurations_profileToken = "";
        List<MetadataConfiguration> _getCompatibleMetadataConfigurations__return = port.getCompatibleMetadataConfigurations(_getCompatibleMetadataConfigurations_profileToken);
        System.out.println("getCompatibleMetadataConfigurations.result=" + _getCompatibleMetadataConfigurations__return);


        }
        {
        System.out.println("Invoking getMetadataConfigurationOptions...");
        String _getMetadataConfigurationOptions_configurationToken = "";
        String _getMetadataConfigurationOptions_profileToken = "";
        MetadataConfigurationOptions _getMetadataConfigurationOptions__return = port.getMetadataConfigurationOptions(_getMetadataConfigurationOptions_configurationToken, _getMetadataConfigurationOptions_profileToken);
        System.out.println("getMetadataConfigurationOptions.result=" + _getMetadataConfigurationOptions__return);


        }
        {
        System.out.println("Invoking setAudioDecoderConfiguration...");
        AudioDecoderConfiguration _setAudioDecoderConfiguration_configuration = null;
        boolean _setAudioDecoderConfiguration_forcePersistence = false;
        port.setAudioDecoderConfiguration(_setAudioDecoderConfiguration_configuration, _setAudioDecoderConfiguration_forcePersistence);


        }
        {
        System.out.println("Invoking getAudioOutputConfigurationOptions...");
        String _getAudioOutputConfigurationOptions_configurationToken = "";
        String _getAudioOutputConfigurationOptions_profileToken = "";
        AudioOutputConfigurationOptions _getAudioOutputConfigurationOptions__return = port.getAudioOutputConfigurationOptions(_getAudioOutputConfigurationOptions_configurationToken, _getAudioOutputConfigurationOptions_profileToken);
        System.out.println("getAudioOutputConfigurationOptions.result=" + _getAudioOutputConfigurationOptions__return);


        }
        {
        System.out.println("Invoking setVideoSourceConfiguration...");
        VideoSourceConfiguration _setVideoSourceConfiguration_configuration = null;
        boolean _setVideoSourceConfiguration_forcePersistence = false;
        port.setVideoSourceConfiguration(_setVideoSourceConfiguration_configuration, _setVideoSourceConfiguration_forcePersistence);


        }
        {
        System.out.println("Invoking getCompatibleAudioOutputConfigurations...");
        String _getCompatibleAudioOutputConfigurations_profileToken = "";
        List<AudioOutputConfiguration> _getCompatibleAudioOutputConfigurations__return = port.getCompatibleAudioOutputConfigurations(_getCompatibleAudioOutputConfigurations_profileToken);
        System.out.println("getCompatibleAudioOutputConfigurations.result=" + _getCompatibleAudioOutputConfigurations__return);


        }
        {
        System.out.println("Invoking getVideoEncoderConfigurations...");
        // Takes no input and returns a list of video encoder configurations; compare the
        // compatible variant further down, which filters by profile token.
        List<VideoEncoderConfiguration> _getVideoEncoderConfigurations__return = port.getVideoEncoderConfigurations();
        System.out.println("getVideoEncoderConfigurations.result=" + _getVideoEncoderConfigurations__return);


        }
        {
        System.out.println("Invoking setVideoAnalyticsConfiguration...");
        VideoAnalyticsConfiguration _setVideoAnalyticsConfiguration_configuration = null;
        boolean _setVideoAnalyticsConfiguration_forcePersistence = false;
        port.setVideoAnalyticsConfiguration(_setVideoAnalyticsConfiguration_configuration, _setVideoAnalyticsConfiguration_forcePersistence);


        }
        {
        System.out.println("Invoking getAudioEncoderConfigurationOptions...");
        String _getAudioEncoderConfigurationOptions_configurationToken = "";
        String _getAudioEncoderConfigurationOptions_profileToken = "";
        AudioEncoderConfigurationOptions _getAudioEncoderConfigurationOptions__return = port.getAudioEncoderConfigurationOptions(_getAudioEncoderConfigurationOptions_configurationToken, _getAudioEncoderConfigurationOptions_profileToken);
        System.out.println("getAudioEncoderConfigurationOptions.result=" + _getAudioEncoderConfigurationOptions__return);


        }
        {
        System.out.println("Invoking getProfiles...");
        // Fetches the whole profile list with no token; the single-profile lookup further down
        // takes one profile token.
        List<Profile> _getProfiles__return = port.getProfiles();
        System.out.println("getProfiles.result=" + _getProfiles__return);


        }
        {
        System.out.println("Invoking addMetadataConfiguration...");
        String _addMetadataConfiguration_profileToken = "";
        String _addMetadataConfiguration_configurationToken = "";
        port.addMetadataConfiguration(_addMetadataConfiguration_profileToken, _addMetadataConfiguration_configurationToken);


        }
        {
        System.out.println("Invoking setAudioEncoderConfiguration...");
        AudioEncoderConfiguration _setAudioEncoderConfiguration_configuration = null;
        boolean _setAudioEncoderConfiguration_forcePersistence = false;
        port.setAudioEncoderConfiguration(_setAudioEncoderConfiguration_configuration, _setAudioEncoderConfiguration_forcePersistence);


        }
        {
        System.out.println("Invoking getVideoSourceConfigurationOptions...");
        String _getVideoSourceConfigurationOptions_configurationToken = "";
        String _getVideoSourceConfigurationOptions_profileToken = "";
        VideoSourceConfigurationOptions _getVideoSourceConfigurationOptions__return = port.getVideoSourceConfigurationOptions(_getVideoSourceConfigurationOptions_configurationToken, _getVideoSourceConfigurationOptions_profileToken);
        System.out.println("getVideoSourceConfigurationOptions.result=" + _getVideoSourceConfigurationOptions__return);


        }
        {
        // Unlike every other block, this operation returns several values at once through out
        // parameters. Four empty Holder objects are created, the proxy stores each decoded
        // response field in the matching holder's value, and the call itself returns nothing.
        System.out.println("Invoking getGuaranteedNumberOfVideoEncoderInstances...");
        String _getGuaranteedNumberOfVideoEncoderInstances_configurationToken = "";
        // A new Holder starts with value null and receives its field only while the call runs.
        javax.xml.ws.Holder<Integer> _getGuaranteedNumberOfVideoEncoderInstances_totalNumber = new javax.xml.ws.Holder<Integer>();
        javax.xml.ws.Holder<Integer> _getGuaranteedNumberOfVideoEncoderInstances_jpeg = new javax.xml.ws.Holder<Integer>();
        javax.xml.ws.Holder<Integer> _getGuaranteedNumberOfVideoEncoderInstances_h264 = new javax.xml.ws.Holder<Integer>();
        javax.xml.ws.Holder<Integer> _getGuaranteedNumberOfVideoEncoderInstances_mpeg4 = new javax.xml.ws.Holder<Integer>();
        // The holders must be passed in this order: total, jpeg, h264, mpeg4. All four have the
        // type Holder of Integer, so only their position tells them apart.
        port.getGuaranteedNumberOfVideoEncoderInstances(_getGuaranteedNumberOfVideoEncoderInstances_configurationToken, _getGuaranteedNumberOfVideoEncoderInstances_totalNumber, _getGuaranteedNumberOfVideoEncoderInstances_jpeg, _getGuaranteedNumberOfVideoEncoderInstances_h264, _getGuaranteedNumberOfVideoEncoderInstances_mpeg4);

        // Reads each holder's value after the call. Concatenation prints null for any holder whose
        // value is still null, because Integer is a boxed type that has no default of zero.
        System.out.println("getGuaranteedNumberOfVideoEncoderInstances._getGuaranteedNumberOfVideoEncoderInstances_totalNumber=" + _getGuaranteedNumberOfVideoEncoderInstances_totalNumber.value);
        System.out.println("getGuaranteedNumberOfVideoEncoderInstances._getGuaranteedNumberOfVideoEncoderInstances_jpeg=" + _getGuaranteedNumberOfVideoEncoderInstances_jpeg.value);
        System.out.println("getGuaranteedNumberOfVideoEncoderInstances._getGuaranteedNumberOfVideoEncoderInstances_h264=" + _getGuaranteedNumberOfVideoEncoderInstances_h264.value);
        System.out.println("getGuaranteedNumberOfVideoEncoderInstances._getGuaranteedNumberOfVideoEncoderInstances_mpeg4=" + _getGuaranteedNumberOfVideoEncoderInstances_mpeg4.value);

        }
        {
        System.out.println("Invoking getProfile...");
        String _getProfile_profileToken = "";
        // Looks up one profile by token; it is called here before the deleteProfile block, which
        // comes near the end.
        Profile _getProfile__return = port.getProfile(_getProfile_profileToken);
        System.out.println("getProfile.result=" + _getProfile__return);


        }
        {
        System.out.println("Invoking getVideoAnalyticsConfiguration...");
        String _getVideoAnalyticsConfiguration_configurationToken = "";
        VideoAnalyticsConfiguration _getVideoAnalyticsConfiguration__return = port.getVideoAnalyticsConfiguration(_getVideoAnalyticsConfiguration_configurationToken);
        System.out.println("getVideoAnalyticsConfiguration.result=" + _getVideoAnalyticsConfiguration__return);


        }
        {
        System.out.println("Invoking getAudioOutputConfigurations...");
        List<AudioOutputConfiguration> _getAudioOutputConfigurations__return = port.getAudioOutputConfigurations();
        System.out.println("getAudioOutputConfigurations.result=" + _getAudioOutputConfigurations__return);


        }
        {
        System.out.println("Invoking setOSD...");
        SetOSD _setOSD_parameters = null;
        // Same request and response pattern as createOSD, using the SetOSD and SetOSDResponse
        // types.
        SetOSDResponse _setOSD__return = port.setOSD(_setOSD_parameters);
        System.out.println("setOSD.result=" + _setOSD__return);


        }
        {
        System.out.println("Invoking addPTZConfiguration...");
        String _addPTZConfiguration_profileToken = "";
        String _addPTZConfiguration_configurationToken = "";
        // The PTZ add takes the same profile-then-configuration argument order as the other add
        // operations.
        port.addPTZConfiguration(_addPTZConfiguration_profileToken, _addPTZConfiguration_configurationToken);


        }
        {
        System.out.println("Invoking getAudioOutputs...");
        List<AudioOutput> _getAudioOutputs__return = port.getAudioOutputs();
        System.out.println("getAudioOutputs.result=" + _getAudioOutputs__return);


        }
        {
        System.out.println("Invoking getCompatibleVideoAnalyticsConfigurations...");
        String _getCompatibleVideoAnalyticsConfigurations_profileToken = "";
        List<VideoAnalyticsConfiguration> _getCompatibleVideoAnalyticsConfigurations__return = port.getCompatibleVideoAnalyticsConfigurations(_getCompatibleVideoAnalyticsConfigurations_profileToken);
        System.out.println("getCompatibleVideoAnalyticsConfigurations.result=" + _getCompatibleVideoAnalyticsConfigurations__return);


        }
        {
        System.out.println("Invoking getVideoAnalyticsConfigurations...");
        List<VideoAnalyticsConfiguration> _getVideoAnalyticsConfigurations__return = port.getVideoAnalyticsConfigurations();
        System.out.println("getVideoAnalyticsConfigurations.result=" + _getVideoAnalyticsConfigurations__return);


        }
        {
        System.out.println("Invoking getCompatibleAudioSourceConfigurations...");
        String _getCompatibleAudioSourceConfigurations_profileToken = "";
        List<AudioSourceConfiguration> _getCompatibleAudioSourceConfigurations__return = port.getCompatibleAudioSourceConfigurations(_getCompatibleAudioSourceConfigurations_profileToken);
        System.out.println("getCompatibleAudioSourceConfigurations.result=" + _getCompatibleAudioSourceConfigurations__return);


        }
        {
        System.out.println("Invoking getVideoSourceModes...");
        String _getVideoSourceModes_videoSourceToken = "";
        // Takes a video source token rather than a profile token or a configuration token, and
        // returns a list of VideoSourceMode objects, a type from this package.
        List<VideoSourceMode> _getVideoSourceModes__return = port.getVideoSourceModes(_getVideoSourceModes_videoSourceToken);
        System.out.println("getVideoSourceModes.result=" + _getVideoSourceModes__return);


        }
        {
        System.out.println("Invoking getAudioSourceConfigurationOptions...");
        String _getAudioSourceConfigurationOptions_configurationToken = "";
        String _getAudioSourceConfigurationOptions_profileToken = "";
        AudioSourceConfigurationOptions _getAudioSourceConfigurationOptions__return = port.getAudioSourceConfigurationOptions(_getAudioSourceConfigurationOptions_configurationToken, _getAudioSourceConfigurationOptions_profileToken);
        System.out.println("getAudioSourceConfigurationOptions.result=" + _getAudioSourceConfigurationOptions__return);


        }
        {
        System.out.println("Invoking getAudioSources...");
        // Lists the audio sources themselves rather than their configurations, and takes no
        // argument.
        List<AudioSource> _getAudioSources__return = port.getAudioSources();
        System.out.println("getAudioSources.result=" + _getAudioSources__return);


        }
        {
        System.out.println("Invoking getVideoSources...");
        List<VideoSource> _getVideoSources__return = port.getVideoSources();
        System.out.println("getVideoSources.result=" + _getVideoSources__return);


        }
        {
        System.out.println("Invoking getAudioDecoderConfiguration...");
        String _getAudioDecoderConfiguration_configurationToken = "";
        AudioDecoderConfiguration _getAudioDecoderConfiguration__return = port.getAudioDecoderConfiguration(_getAudioDecoderConfiguration_configurationToken);
        System.out.println("getAudioDecoderConfiguration.result=" + _getAudioDecoderConfiguration__return);


        }
        {
        System.out.println("Invoking getAudioSourceConfiguration...");
        String _getAudioSourceConfiguration_configurationToken = "";
        AudioSourceConfiguration _getAudioSourceConfiguration__return = port.getAudioSourceConfiguration(_getAudioSourceConfiguration_configurationToken);
        System.out.println("getAudioSourceConfiguration.result=" + _getAudioSourceConfiguration__return);


        }
        {
        System.out.println("Invoking getCompatibleVideoSourceConfigurations...");
        String _getCompatibleVideoSourceConfigurations_profileToken = "";
        List<VideoSourceConfiguration> _getCompatibleVideoSourceConfigurations__return = port.getCompatibleVideoSourceConfigurations(_getCompatibleVideoSourceConfigurations_profileToken);
        System.out.println("getCompatibleVideoSourceConfigurations.result=" + _getCompatibleVideoSourceConfigurations__return);


        }
        {
        System.out.println("Invoking getCompatibleAudioDecoderConfigurations...");
        String _getCompatibleAudioDecoderConfigurations_profileToken = "";
        List<AudioDecoderConfiguration> _getCompatibleAudioDecoderConfigurations__return = port.getCompatibleAudioDecoderConfigurations(_getCompatibleAudioDecoderConfigurations_profileToken);
        System.out.println("getCompatibleAudioDecoderConfigurations.result=" + _getCompatibleAudioDecoderConfigurations__return);


        }
        {
        System.out.println("Invoking addVideoEncoderConfiguration...");
        String _addVideoEncoderConfiguration_profileToken = "";
        String _addVideoEncoderConfiguration_configurationToken = "";
        // The last add call for a video configuration; like the others, it returns nothing and is
        // confirmed only by reaching the next block without an exception.
        port.addVideoEncoderConfiguration(_addVideoEncoderConfiguration_profileToken, _addVideoEncoderConfiguration_configurationToken);


        }
        {
        System.out.println("Invoking getMetadataConfigurations...");
        List<MetadataConfiguration> _getMetadataConfigurations__return = port.getMetadataConfigurations();
        System.out.println("getMetadataConfigurations.result=" + _getMetadataConfigurations__return);


        }
        {
        System.out.println("Invoking setAudioSourceConfiguration...");
        AudioSourceConfiguration _setAudioSourceConfiguration_configuration = null;
        boolean _setAudioSourceConfiguration_forcePersistence = false;
        // The last configuration set operation on the audio side follows the same object-plus-flag
        // form as the other set calls.
        port.setAudioSourceConfiguration(_setAudioSourceConfiguration_configuration, _setAudioSourceConfiguration_forcePersistence);


        }
        {
        System.out.println("Invoking deleteOSD...");
        DeleteOSD _deleteOSD_parameters = null;
        // Returns a DeleteOSDResponse object, which is printed, even though the operation removes
        // something.
        DeleteOSDResponse _deleteOSD__return = port.deleteOSD(_deleteOSD_parameters);
        System.out.println("deleteOSD.result=" + _deleteOSD__return);


        }
        {
        System.out.println("Invoking removeAudioDecoderConfiguration...");
        String _removeAudioDecoderConfiguration_profileToken = "";
        port.removeAudioDecoderConfiguration(_removeAudioDecoderConfiguration_profileToken);


        }
        {
        System.out.println("Invoking deleteProfile...");
        String _deleteProfile_profileToken = "";
        // Placed late in the run, after createProfile and the add and remove calls. Nothing in
        // this class links the blocks, so moving one changes only the order in which requests
        // reach the service.
        port.deleteProfile(_deleteProfile_profileToken);


        }
        {
        System.out.println("Invoking getCompatibleVideoEncoderConfigurations...");
        String _getCompatibleVideoEncoderConfigurations_profileToken = "";
        List<VideoEncoderConfiguration> _getCompatibleVideoEncoderConfigurations__return = port.getCompatibleVideoEncoderConfigurations(_getCompatibleVideoEncoderConfigurations_profileToken);
        System.out.println("getCompatibleVideoEncoderConfigurations.result=" + _getCompatibleVideoEncoderConfigurations__return);


        }
        {
        System.out.println("Invoking getMetadataConfiguration...");
        String _getMetadataConfiguration_configurationToken = "";
        MetadataConfiguration _getMetadataConfiguration__return = port.getMetadataConfiguration(_getMetadataConfiguration_configurationToken);
        System.out.println("getMetadataConfiguration.result=" + _getMetadataConfiguration__return);


        }
        {
        System.out.println("Invoking setVideoEncoderConfiguration...");
        VideoEncoderConfiguration _setVideoEncoderConfiguration_configuration = null;
        boolean _setVideoEncoderConfiguration_forcePersistence = false;
        // Takes the same configuration-and-flag form as the other set calls; the flag is passed as
        // the primitive false.
        port.setVideoEncoderConfiguration(_setVideoEncoderConfiguration_configuration, _setVideoEncoderConfiguration_forcePersistence);


        }
        {
        System.out.println("Invoking getAudioDecoderConfigurationOptions...");
        String _getAudioDecoderConfigurationOptions_configurationToken = "";
        String _getAudioDecoderConfigurationOptions_profileToken = "";
        AudioDecoderConfigurationOptions _getAudioDecoderConfigurationOptions__return = port.getAudioDecoderConfigurationOptions(_getAudioDecoderConfigurationOptions_configurationToken, _getAudioDecoderConfigurationOptions_profileToken);
        System.out.println("getAudioDecoderConfigurationOptions.result=" + _getAudioDecoderConfigurationOptions__return);


        }
        {
        System.out.println("Invoking getOSDOptions...");
        GetOSDOptions _getOSDOptions_parameters = null;
        // Options for OSDs come through a request wrapper, not the two-token form the other
        // options queries use.
        GetOSDOptionsResponse _getOSDOptions__return = port.getOSDOptions(_getOSDOptions_parameters);
        System.out.println("getOSDOptions.result=" + _getOSDOptions__return);


        }
        {
        System.out.println("Invoking addAudioEncoderConfiguration...");
        String _addAudioEncoderConfiguration_profileToken = "";
        String _addAudioEncoderConfiguration_configurationToken = "";
        port.addAudioEncoderConfiguration(_addAudioEncoderConfiguration_profileToken, _addAudioEncoderConfiguration_configurationToken);


        }
        {
        System.out.println("Invoking addAudioDecoderConfiguration...");
        String _addAudioDecoderConfiguration_profileToken = "";
        String _addAudioDecoderConfiguration_configurationToken = "";
        port.addAudioDecoderConfiguration(_addAudioDecoderConfiguration_profileToken, _addAudioDecoderConfiguration_configurationToken);


        }
        {
        System.out.println("Invoking removeVideoAnalyticsConfiguration...");
        String _removeVideoAnalyticsConfiguration_profileToken = "";
        // The remove calls near the end mirror the earlier add calls: each takes a profile token
        // only and prints nothing after invoking.
        port.removeVideoAnalyticsConfiguration(_removeVideoAnalyticsConfiguration_profileToken);


        }
        {
        System.out.println("Invoking removeMetadataConfiguration...");
        String _removeMetadataConfiguration_profileToken = "";
        port.removeMetadataConfiguration(_removeMetadataConfiguration_profileToken);


        }
        {
        System.out.println("Invoking removeAudioOutputConfiguration...");
        String _removeAudioOutputConfiguration_profileToken = "";
        port.removeAudioOutputConfiguration(_removeAudioOutputConfiguration_profileToken);


        }
        {
        System.out.println("Invoking getAudioEncoderConfigurations...");
        List<AudioEncoderConfiguration> _getAudioEncoderConfigurations__return = port.getAudioEncoderConfigurations();
        System.out.println("getAudioEncoderConfigurations.result=" + _getAudioEncoderConfigurations__return);


        }
        {
        System.out.println("Invoking setMetadataConfiguration...");
        MetadataConfiguration _setMetadataConfiguration_configuration = null;
        boolean _setMetadataConfiguration_forcePersistence = false;
        // The last configuration set operation in the run, with metadata as the configuration
        // type.
        port.setMetadataConfiguration(_setMetadataConfiguration_configuration, _setMetadataConfiguration_forcePersistence);


        }
        {
        System.out.println("Invoking getVideoSourceConfiguration...");
        String _getVideoSourceConfiguration_configurationToken = "";
        VideoSourceConfiguration _getVideoSourceConfiguration__return = port.getVideoSourceConfiguration(_getVideoSourceConfiguration_configurationToken);
        System.out.println("getVideoSourceConfiguration.result=" + _getVideoSourceConfiguration__return);


        }
        {
        System.out.println("Invoking getAudioDecoderConfigurations...");
        List<AudioDecoderConfiguration> _getAudioDecoderConfigurations__return = port.getAudioDecoderConfigurations();
        System.out.println("getAudioDecoderConfigurations.result=" + _getAudioDecoderConfigurations__return);


        }
        {
        System.out.println("Invoking removeAudioSourceConfiguration...");
        String _removeAudioSourceConfiguration_profileToken = "";
        port.removeAudioSourceConfiguration(_removeAudioSourceConfiguration_profileToken);


        }
        {
        System.out.println("Invoking getOSD...");
        GetOSD _getOSD_parameters = null;
        // Single-OSD lookup, wrapped in request and response objects like the other OSD
        // operations.
        GetOSDResponse _getOSD__return = port.getOSD(_getOSD_parameters);
        System.out.println("getOSD.result=" + _getOSD__return);


        }
        {
        System.out.println("Invoking getAudioSourceConfigurations...");
        List<AudioSourceConfiguration> _getAudioSourceConfigurations__return = port.getAudioSourceConfigurations();
        System.out.println("getAudioSourceConfigurations.result=" + _getAudioSourceConfigurations__return);


        }
        {
        // The final operation takes a video source token and a mode token. Unlike the
        // configuration set operations, it returns a boolean, which is printed.
        System.out.println("Invoking setVideoSourceMode...");
        String _setVideoSourceMode_videoSourceToken = "";
        String _setVideoSourceMode_videoSourceModeToken = "";
        // The result is a primitive boolean, so it prints as true or false and never as null.
        boolean _setVideoSourceMode__return = port.setVideoSourceMode(_setVideoSourceMode_videoSourceToken, _setVideoSourceMode_videoSourceModeToken);
        System.out.println("setVideoSourceMode.result=" + _setVideoSourceMode__return);


        }

        // Ends the JVM with status 0 even if other non-daemon threads are still alive. It is
        // reached only when no call threw, because an exception leaves main before this line.
        System.exit(0);
    }

}
