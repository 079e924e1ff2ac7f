// Stand-in for the generated JAX-WS binding of the VAPIX action service (action1): the exception of fault ActionConfigurationIsInUseFault, written from its callers.
package com.axis.vapix.ws.action1;

public class ActionConfigurationIsInUseFault_Exception extends Exception {

    private static final long serialVersionUID = 1L;

    public ActionConfigurationIsInUseFault_Exception(String message) {
        super(message);
    }

}
