// Stand-in for the generated JAX-WS binding of the VAPIX action service (action1): the exception of fault ActionRuleNotFoundFault, written from its callers.
package com.axis.vapix.ws.action1;

public class ActionRuleNotFoundFault_Exception extends Exception {

    private static final long serialVersionUID = 1L;

    public ActionRuleNotFoundFault_Exception(String message) {
        super(message);
    }

}
