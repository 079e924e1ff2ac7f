// Stand-in for the generated JAX-WS binding of the VAPIX action service (action1): the exception of fault ActionConfigurationNotFoundFault, written from its callers.
package com.axis.vapix.ws.action1;

public class ActionConfigurationNotFoundFault_Exception extends Exception {

    private static final long serialVersionUID = 1L;

    public ActionConfigurationNotFoundFault_Exception(String message) {
        super(message);
    }

}
