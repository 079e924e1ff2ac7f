/*
 * Drives a PTZ web-service endpoint from the command line by building a JAX-WS proxy and invoking
 * its operations one after another. main first decides which WSDL to read: the generated service's
 * built-in location, or the first argument treated as an existing file or otherwise as a URL. The
 * proxy is built from that WSDL and the fixed service name. Each later block calls one operation
 * with empty-string tokens and null objects, then prints any return value or out parameter. The
 * calls share only the proxy and run in written order, so an exception from any one ends main
 * before the remaining calls and the exit.
 */
package org.onvif.ver20.ptz.wsdl;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Holder;

/**
 * Sample client that calls every PTZ operation once with empty or null arguments.
 */
public final class PTZ_PTZPort_Client {

    /**
     * The namespace and local part must match a service element in the WSDL being loaded; the
     * PTZService constructor uses this name to find the port definitions.
     */
    private static final QName SERVICE_NAME = new QName("http://www.onvif.org/ver20/ptz/wsdl", "PTZService");

    /**
     * Private so the class is reached only through its static main.
     */
    private PTZ_PTZPort_Client() {
    }

    public static void main(String args[]) throws java.lang.Exception {
        // Stays in effect when no usable argument is given or the argument cannot be turned into a
        // URL.
        URL wsdlURL = PTZService.WSDL_LOCATION;
        // A missing, null or empty first argument skips the lookup and keeps the built-in
        // location.
        if (args.length > 0 && args[0] != null && !"".equals(args[0])) {
            File wsdlFile = new File(args[0]);
            try {
                // A path that exists on disk takes priority over URL parsing, so a local WSDL file
                // becomes a file: URL instead of being read as an address.
                if (wsdlFile.exists()) {
                    wsdlURL = wsdlFile.toURI().toURL();
                } else {
                    // Reached for any text that is not an existing file; text with no scheme, such
                    // as a file name that is absent from disk, makes this constructor throw
                    // MalformedURLException.
                    wsdlURL = new URL(args[0]);
                }
            } catch (MalformedURLException e) {
              // The error is only printed, and wsdlURL keeps its earlier value, so the program
              // continues with the built-in WSDL.
              e.printStackTrace();
            }
        }
      
        // The WSDL at wsdlURL is read while the service object is built, so an unreachable or
        // non-matching WSDL fails here, before any operation runs.
        PTZService ss = new PTZService(wsdlURL, SERVICE_NAME);
        // Every block below shares this one proxy; each block's braces keep that call's local
        // variables separate from the others.
        PTZ port = ss.getPTZPort();  
        {
        System.out.println("Invoking setPreset...");
        java.lang.String _setPreset_profileToken = "";
        java.lang.String _setPreset_presetName = "";
        String _setPreset_presetTokenVal = "";
        // The Holder makes the preset token an in/out argument: it is sent as an empty string, and
        // after the call returns, value holds what the service sent back.
        Holder<String> _setPreset_presetToken = new Holder<>(_setPreset_presetTokenVal);
        port.setPreset(_setPreset_profileToken, _setPreset_presetName, _setPreset_presetToken);
        // Prints the holder's value rather than the local string, because the call updates only
        // the holder.
        System.out.println("setPreset._setPreset_presetToken=" + _setPreset_presetToken.value);

        }
        {
        System.out.println("Invoking continuousMove...");
        java.lang.String _continuousMove_profileToken = "";
        // Velocity and timeout are both passed as null, so the request carries only the empty
        // profile token.
        org.onvif.ver10.schema.PTZSpeed _continuousMove_velocity = null;
        javax.xml.datatype.Duration _continuousMove_timeout = null;
        port.continuousMove(_continuousMove_profileToken, _continuousMove_velocity, _continuousMove_timeout);


        }
        {
        System.out.println("Invoking getStatus...");
        java.lang.String _getStatus_profileToken = "";
        // The returned status is printed through its toString; a null result prints as "null".
        org.onvif.ver10.schema.PTZStatus _getStatus__return = port.getStatus(_getStatus_profileToken);
        System.out.println("getStatus.result=" + _getStatus__return);


        }
        {
        System.out.println("Invoking operatePresetTour...");
        java.lang.String _operatePresetTour_profileToken = "";
        java.lang.String _operatePresetTour_presetTourToken = "";
        org.onvif.ver10.schema.PTZPresetTourOperation _operatePresetTour_operation = null;
        port.operatePresetTour(_operatePresetTour_profileToken, _operatePresetTour_presetTourToken, _operatePresetTour_operation);


        }
        {
        System.out.println("Invoking setHomePosition...");
        java.lang.String _setHomePosition_profileToken = "";
        port.setHomePosition(_setHomePosition_profileToken);


        }
        {
        System.out.println("Invoking createPresetTour...");
        java.lang.String _createPresetTour_profileToken = "";
        // The returned token is never reused, so the later tour calls still pass empty tokens
        // instead of this value.
        java.lang.String _createPresetTour__return = port.createPresetTour(_createPresetTour_profileToken);
        System.out.println("createPresetTour.result=" + _createPresetTour__return);


        }
        {
        System.out.println("Invoking modifyPresetTour...");
        java.lang.String _modifyPresetTour_profileToken = "";
        org.onvif.ver10.schema.PresetTour _modifyPresetTour_presetTour = null;
        port.modifyPresetTour(_modifyPresetTour_profileToken, _modifyPresetTour_presetTour);


        }
        {
        System.out.println("Invoking stop...");
        java.lang.String _stop_profileToken = "";
        // These flags are boxed Booleans, so null is accepted; forcePersistence in
        // setConfiguration is a primitive boolean and must be given true or false.
        java.lang.Boolean _stop_panTilt = null;
        java.lang.Boolean _stop_zoom = null;
        port.stop(_stop_profileToken, _stop_panTilt, _stop_zoom);


        }
        {
        System.out.println("Invoking getConfigurations...");
        // Takes no arguments; the list is printed through List.toString, so each element appears
        // through its own toString.
        java.util.List<org.onvif.ver10.schema.PTZConfiguration> _getConfigurations__return = port.getConfigurations();
        System.out.println("getConfigurations.result=" + _getConfigurations__return);


        }
        {
        System.out.println("Invoking getPresetTours...");
        java.lang.String _getPresetTours_profileToken = "";
        java.util.List<org.onvif.ver10.schema.PresetTour> _getPresetTours__return = port.getPresetTours(_getPresetTours_profileToken);
        System.out.println("getPresetTours.result=" + _getPresetTours__return);


        }
        {
        System.out.println("Invoking removePreset...");
        java.lang.String _removePreset_profileToken = "";
        java.lang.String _removePreset_presetToken = "";
        port.removePreset(_removePreset_profileToken, _removePreset_presetToken);


        }
        {
        System.out.println("Invoking getPresetTour...");
        java.lang.String _getPresetTour_profileToken = "";
        java.lang.String _getPresetTour_presetTourToken = "";
        org.onvif.ver10.schema.PresetTour _getPresetTour__return = port.getPresetTour(_getPresetTour_profileToken, _getPresetTour_presetTourToken);
        System.out.println("getPresetTour.result=" + _getPresetTour__return);


        }
        {
        System.out.println("Invoking relativeMove...");
        java.lang.String _relativeMove_profileToken = "";
        org.onvif.ver10.schema.PTZVector _relativeMove_translation = null;
        org.onvif.ver10.schema.PTZSpeed _relativeMove_speed = null;
        port.relativeMove(_relativeMove_profileToken, _relativeMove_translation, _relativeMove_speed);


        }
        {
        System.out.println("Invoking gotoHomePosition...");
        java.lang.String _gotoHomePosition_profileToken = "";
        org.onvif.ver10.schema.PTZSpeed _gotoHomePosition_speed = null;
        port.gotoHomePosition(_gotoHomePosition_profileToken, _gotoHomePosition_speed);


        }
        {
        System.out.println("Invoking getServiceCapabilities...");
        // Capabilities needs no package prefix because it lives in this wsdl package, unlike the
        // schema types from org.onvif.ver10.schema.
        Capabilities _getServiceCapabilities__return = port.getServiceCapabilities();
        System.out.println("getServiceCapabilities.result=" + _getServiceCapabilities__return);


        }
        {
        System.out.println("Invoking getConfiguration...");
        java.lang.String _getConfiguration_ptzConfigurationToken = "";
        org.onvif.ver10.schema.PTZConfiguration _getConfiguration__return = port.getConfiguration(_getConfiguration_ptzConfigurationToken);
        System.out.println("getConfiguration.result=" + _getConfiguration__return);


        }
        {
        System.out.println("Invoking sendAuxiliaryCommand...");
        java.lang.String _sendAuxiliaryCommand_profileToken = "";
        java.lang.String _sendAuxiliaryCommand_auxiliaryData = "";
        // The string reply is printed as-is, and a null reply prints as "null".
        java.lang.String _sendAuxiliaryCommand__return = port.sendAuxiliaryCommand(_sendAuxiliaryCommand_profileToken, _sendAuxiliaryCommand_auxiliaryData);
        System.out.println("sendAuxiliaryCommand.result=" + _sendAuxiliaryCommand__return);


        }
        {
        System.out.println("Invoking setConfiguration...");
        org.onvif.ver10.schema.PTZConfiguration _setConfiguration_ptzConfiguration = null;
        boolean _setConfiguration_forcePersistence = false;
        port.setConfiguration(_setConfiguration_ptzConfiguration, _setConfiguration_forcePersistence);


        }
        {
        System.out.println("Invoking getPresets...");
        java.lang.String _getPresets_profileToken = "";
        java.util.List<org.onvif.ver10.schema.PTZPreset> _getPresets__return = port.getPresets(_getPresets_profileToken);
        System.out.println("getPresets.result=" + _getPresets__return);


        }
        {
        System.out.println("Invoking getNode...");
        java.lang.String _getNode_nodeToken = "";
        org.onvif.ver10.schema.PTZNode _getNode__return = port.getNode(_getNode_nodeToken);
        // The node is looked up by an empty node token, not a profile token as most of the other
        // calls use.
        System.out.println("getNode.result=" + _getNode__return);


        }
        {
        System.out.println("Invoking gotoPreset...");
        java.lang.String _gotoPreset_profileToken = "";
        java.lang.String _gotoPreset_presetToken = "";
        org.onvif.ver10.schema.PTZSpeed _gotoPreset_speed = null;
        port.gotoPreset(_gotoPreset_profileToken, _gotoPreset_presetToken, _gotoPreset_speed);


        }
        {
        System.out.println("Invoking removePresetTour...");
        java.lang.String _removePresetTour_profileToken = "";
        java.lang.String _removePresetTour_presetTourToken = "";
        port.removePresetTour(_removePresetTour_profileToken, _removePresetTour_presetTourToken);


        }
        {
        System.out.println("Invoking getNodes...");
        // The list of every node is fetched without arguments and printed in the same way as
        // getConfigurations.
        java.util.List<org.onvif.ver10.schema.PTZNode> _getNodes__return = port.getNodes();
        System.out.println("getNodes.result=" + _getNodes__return);


        }
        {
        System.out.println("Invoking getPresetTourOptions...");
        java.lang.String _getPresetTourOptions_profileToken = "";
        java.lang.String _getPresetTourOptions_presetTourToken = "";
        // This call is keyed by both a profile token and a preset tour token, and both are empty
        // here.
        org.onvif.ver10.schema.PTZPresetTourOptions _getPresetTourOptions__return = port.getPresetTourOptions(_getPresetTourOptions_profileToken, _getPresetTourOptions_presetTourToken);
        System.out.println("getPresetTourOptions.result=" + _getPresetTourOptions__return);


        }
        {
        System.out.println("Invoking absoluteMove...");
        java.lang.String _absoluteMove_profileToken = "";
        org.onvif.ver10.schema.PTZVector _absoluteMove_position = null;
        org.onvif.ver10.schema.PTZSpeed _absoluteMove_speed = null;
        // Position and speed are both null, so only the empty profile token identifies the target
        // of the move.
        port.absoluteMove(_absoluteMove_profileToken, _absoluteMove_position, _absoluteMove_speed);


        }
        {
        System.out.println("Invoking getCompatibleConfigurations...");
        java.lang.String _getCompatibleConfigurations_profileToken = "";
        java.util.List<org.onvif.ver10.schema.PTZConfiguration> _getCompatibleConfigurations__return = port.getCompatibleConfigurations(_getCompatibleConfigurations_profileToken);
        System.out.println("getCompatibleConfigurations.result=" + _getCompatibleConfigurations__return);


        }
        {
        System.out.println("Invoking getConfigurationOptions...");
        java.lang.String _getConfigurationOptions_configurationToken = "";
        org.onvif.ver10.schema.PTZConfigurationOptions _getConfigurationOptions__return = port.getConfigurationOptions(_getConfigurationOptions_configurationToken);
        System.out.println("getConfigurationOptions.result=" + _getConfigurationOptions__return);


        }

        // Reached only if every call above returned normally; it ends the JVM with status 0 even
        // if the web-service runtime left non-daemon threads running.
        System.exit(0);
    }

}
