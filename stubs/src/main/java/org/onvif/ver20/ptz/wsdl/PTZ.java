// Stand-in for the generated JAX-WS port interface of the onvif ver20 PTZ service (portType PTZ), written from its callers.
package org.onvif.ver20.ptz.wsdl;

/**
 * The port that PTZService hands out. It declares no operation: the driver sends its PTZ requests
 * through the SOAP engine with the beans of this package, and nothing calls an operation here.
 */
public interface PTZ {
}
