/*
 * Runs each imaging operation once against an endpoint built from a WSDL location and prints what
 * each returns. main first picks the WSDL location, then creates the service and its port, then
 * makes eight calls in a fixed order, each in its own block, and finally exits. Every call passes
 * an empty video source token, and some calls also pass null arguments.
 */
package org.onvif.ver20.imaging.wsdl;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;

public final class ImagingPort_ImagingPort_Client {

    /**
     * Names the service element inside the WSDL by namespace and local part; it is passed with the
     * location when the service object is built.
     */
    private static final QName SERVICE_NAME = new QName("http://www.onvif.org/ver20/imaging/wsdl", "ImagingService");

    /**
     * The private constructor means the class is only used through main.
     */
    private ImagingPort_ImagingPort_Client() {
    }

    public static void main(String args[]) throws java.lang.Exception {
        // This default location is used when no argument is given or when the argument cannot be
        // turned into a URL.
        URL wsdlURL = ImagingService.WSDL_LOCATION;
        // Only the first argument is read, and only if it is neither null nor empty.
        if (args.length > 0 && args[0] != null && !"".equals(args[0])) { 
            File wsdlFile = new File(args[0]);
            try {
                // A path to an existing file takes priority; for example, "imaging.wsdl" on disk
                // becomes a file: URL, while any other text is parsed as a URL.
                if (wsdlFile.exists()) {
                    wsdlURL = wsdlFile.toURI().toURL();
                } else {
                    wsdlURL = new URL(args[0]);
                }
            } catch (MalformedURLException e) {
                // When the URL is malformed, the stack trace is printed and the default location
                // stays in use.
                e.printStackTrace();
            }
        }
      
        ImagingService ss = new ImagingService(wsdlURL, SERVICE_NAME);
        ImagingPort port = ss.getImagingPort();  
        
        {
        // Each block keeps its locals separate; if any call throws, main ends before the remaining
        // calls run.
        System.out.println("Invoking getStatus...");
        java.lang.String _getStatus_videoSourceToken = "";
        org.onvif.ver10.schema.ImagingStatus20 _getStatus__return = port.getStatus(_getStatus_videoSourceToken);
        System.out.println("getStatus.result=" + _getStatus__return);


        }
        {
        System.out.println("Invoking getOptions...");
        java.lang.String _getOptions_videoSourceToken = "";
        org.onvif.ver10.schema.ImagingOptions20 _getOptions__return = port.getOptions(_getOptions_videoSourceToken);
        System.out.println("getOptions.result=" + _getOptions__return);


        }
        {
        System.out.println("Invoking getImagingSettings...");
        java.lang.String _getImagingSettings_videoSourceToken = "";
        org.onvif.ver10.schema.ImagingSettings20 _getImagingSettings__return = port.getImagingSettings(_getImagingSettings_videoSourceToken);
        System.out.println("getImagingSettings.result=" + _getImagingSettings__return);


        }
        {
        System.out.println("Invoking move...");
        java.lang.String _move_videoSourceToken = "";
        org.onvif.ver10.schema.FocusMove _move_focus = null;
        // move and stop return nothing, so only their invocation message is printed.
        port.move(_move_videoSourceToken, _move_focus);


        }
        {
        System.out.println("Invoking stop...");
        java.lang.String _stop_videoSourceToken = "";
        port.stop(_stop_videoSourceToken);


        }
        {
        System.out.println("Invoking getServiceCapabilities...");
        org.onvif.ver20.imaging.wsdl.Capabilities _getServiceCapabilities__return = port.getServiceCapabilities();
        System.out.println("getServiceCapabilities.result=" + _getServiceCapabilities__return);


        }
        {
        System.out.println("Invoking setImagingSettings...");
        java.lang.String _setImagingSettings_videoSourceToken = "";
        org.onvif.ver10.schema.ImagingSettings20 _setImagingSettings_imagingSettings = null;
        java.lang.Boolean _setImagingSettings_forcePersistence = null;
        port.setImagingSettings(_setImagingSettings_videoSourceToken, _setImagingSettings_imagingSettings, _setImagingSettings_forcePersistence);


        }
        {
        System.out.println("Invoking getMoveOptions...");
        java.lang.String _getMoveOptions_videoSourceToken = "";
        org.onvif.ver10.schema.MoveOptions20 _getMoveOptions__return = port.getMoveOptions(_getMoveOptions_videoSourceToken);
        System.out.println("getMoveOptions.result=" + _getMoveOptions__return);


        }

        // Ends the JVM with status 0 once the last call returns.
        System.exit(0);
    }

}
