/*
 * JAX-WS client for the ONVIF PTZ service. A static block looks up the bundled ptz.wsdl once, when
 * the class loads. Each constructor passes either that location or the caller's URL, plus a
 * service QName, to javax.xml.ws.Service. getPTZPort then returns a proxy typed as PTZ for the
 * PTZPort port.
 */
package org.onvif.ver20.ptz.wsdl;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "PTZService", 
                  wsdlLocation = "META-INF/wsdl/ptz.wsdl",
                  targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") 
public class PTZService extends Service {

    public final static URL WSDL_LOCATION;

    
    /**
     * SERVICE names the wsdl:service and PTZPort names the wsdl:port within it. Both must match
     * the names and target namespace in the WSDL, or getPort cannot find the port.
     */
    public final static QName SERVICE = new QName("http://www.onvif.org/ver20/ptz/wsdl", "PTZService");
    public final static QName PTZPort = new QName("http://www.onvif.org/ver20/ptz/wsdl", "PTZPort");
    static {
        // Class.getResource resolves this relative name against this class's package directory.
        // The class-loader fallback below resolves the same name from the classpath root.
        URL url = PTZService.class.getResource("META-INF/wsdl/ptz.wsdl");
        if (url == null) {
            url = PTZService.class.getClassLoader().getResource("META-INF/wsdl/ptz.wsdl");
        } 
        // When neither lookup finds the file, it is only logged at INFO. Class loading still
        // succeeds, and WSDL_LOCATION stays null.
        if (url == null) {
            java.util.logging.Logger.getLogger(PTZService.class.getName())
                .log(java.util.logging.Level.INFO, 
                     "Can not initialize the default wsdl from {0}", "META-INF/wsdl/ptz.wsdl");
        }
        WSDL_LOCATION = url;
    }

    public PTZService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public PTZService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Uses the location found at class load, which may be null. Pass a URL to use a different WSDL
     * copy.
     */
    public PTZService() {
        super(WSDL_LOCATION, SERVICE);
    }
    
    public PTZService(WebServiceFeature ... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public PTZService(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public PTZService(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }




    /**
     *
     * @return
     *     returns PTZ
     */
    @WebEndpoint(name = "PTZPort")
    public PTZ getPTZPort() {
        // The port QName must belong to the service this instance was built with. The serviceName
        // constructors accept any QName.
        return super.getPort(PTZPort, PTZ.class);
    }

    /**
     * 
     * @param features
     *            A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns PTZ
     */
    @WebEndpoint(name = "PTZPort")
    public PTZ getPTZPort(WebServiceFeature... features) {
        return super.getPort(PTZPort, PTZ.class, features);
    }

}
